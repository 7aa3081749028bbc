package com.umeng.socialize.sso;

/**
 * Stand-in for umeng socialize's SinaSsoHandler: the Sina Weibo share platform, listed in the share panel.
 */
public class SinaSsoHandler extends UMSsoHandler {
    public SinaSsoHandler() {
        super("新浪微博");
    }
}
