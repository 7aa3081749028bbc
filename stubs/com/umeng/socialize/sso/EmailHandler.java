package com.umeng.socialize.sso;

/**
 * Stand-in for umeng socialize's EmailHandler: the e-mail share platform, listed in the share panel.
 */
public class EmailHandler extends UMSsoHandler {
    public EmailHandler() {
        super("邮件");
    }
}
