package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SocializeConfig;

/**
 * Stand-in for umeng socialize's UMSsoHandler: a share platform, named for the share panel;
 * addToSocialSDK puts it in the process-wide platform list.
 */
public abstract class UMSsoHandler {
    private final String mPlatformName;

    protected UMSsoHandler(String platformName) {
        mPlatformName = platformName;
    }

    public String getPlatformName() {
        return mPlatformName;
    }

    public void addToSocialSDK() {
        SocializeConfig.getSocializeConfig().setSsoHandler(this);
    }
}
