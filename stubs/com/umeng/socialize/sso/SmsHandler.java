package com.umeng.socialize.sso;

/**
 * Stand-in for umeng socialize's SmsHandler: the SMS share platform, listed in the share panel.
 */
public class SmsHandler extends UMSsoHandler {
    public SmsHandler() {
        super("短信");
    }
}
