package com.umeng.socialize.sso;

/**
 * Stand-in for umeng socialize's TencentWBSsoHandler: the Tencent Weibo share platform, listed in the share panel.
 */
public class TencentWBSsoHandler extends UMSsoHandler {
    public TencentWBSsoHandler() {
        super("腾讯微博");
    }
}
