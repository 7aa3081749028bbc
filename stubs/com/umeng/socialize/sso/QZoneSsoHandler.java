package com.umeng.socialize.sso;

import android.app.Activity;

/**
 * Stand-in for umeng socialize's QZoneSsoHandler: the QZone share platform, listed in the share
 * panel. The app id and key are not used: there is no QZone to sign in to.
 */
public class QZoneSsoHandler extends UMSsoHandler {
    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super("QQ空间");
    }
}
