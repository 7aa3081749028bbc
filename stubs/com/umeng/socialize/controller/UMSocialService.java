package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for umeng socialize's UMSocialService: keeps the share text and image it is handed,
 * and its share panel is a plain dialog that shows them with the platforms added so far (there
 * are no share platforms to post to here).
 */
public class UMSocialService {
    private String mShareContent;
    private UMImage mShareMedia;

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    public void setShareContent(String content) {
        mShareContent = content;
    }

    public void setShareMedia(UMImage media) {
        mShareMedia = media;
    }

    public void openShare(Activity activity, boolean forceLogin) {
        StringBuilder platforms = new StringBuilder();
        for (UMSsoHandler handler : getConfig().getSsoHandlers()) {
            if (platforms.length() > 0) {
                platforms.append("、");
            }
            platforms.append(handler.getPlatformName());
        }
        String message = "内容:" + (mShareContent == null ? "" : mShareContent)
                + "\n图片:" + (mShareMedia == null ? "无" : mShareMedia.toString())
                + "\n平台:" + platforms;
        new AlertDialog.Builder(activity)
                .setTitle("分享")
                .setMessage(message)
                .setPositiveButton("关闭", null)
                .show();
    }
}
