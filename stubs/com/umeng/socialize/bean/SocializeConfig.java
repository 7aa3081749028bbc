package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for umeng socialize's SocializeConfig: the one process-wide list of share platforms,
 * one handler per platform (adding a platform again replaces its handler).
 */
public class SocializeConfig {
    private static final SocializeConfig sConfig = new SocializeConfig();

    private final Map<String, UMSsoHandler> mHandlers = new LinkedHashMap<String, UMSsoHandler>();

    public static SocializeConfig getSocializeConfig() {
        return sConfig;
    }

    public synchronized void setSsoHandler(UMSsoHandler handler) {
        mHandlers.put(handler.getPlatformName(), handler);
    }

    public synchronized List<UMSsoHandler> getSsoHandlers() {
        return new ArrayList<UMSsoHandler>(mHandlers.values());
    }
}
