package com.umeng.analytics;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for umeng analytics' MobclickAgent: serves the "online config parameters" from the
 * properties file stubs/umeng_online_config.properties (UTF-8), read by its path relative to the
 * working directory, which is the project root when the tests or the start run through Maven.
 * The file is read again on each call, so an edit shows on the next screen that asks.
 */
public class MobclickAgent {
    static final String CONFIG_FILE = "stubs/umeng_online_config.properties";

    /** Fetches the online parameters; here they are read from the file on each ask instead. */
    public static void updateOnlineConfig(Context context) {
    }

    /** The value of the online parameter {@code key}, or "" when the file has no such key. */
    public static String getConfigParams(Context context, String key) {
        Properties params = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(CONFIG_FILE),
                StandardCharsets.UTF_8)) {
            params.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CONFIG_FILE, e);
        }
        return params.getProperty(key, "");
    }
}
