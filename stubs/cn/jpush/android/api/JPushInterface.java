package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for JPush's JPushInterface: keeps the tags the app sets (there is no push
 * server to register them with) and delivers pushed custom messages the way the service does,
 * as the broadcast {@link #ACTION_MESSAGE_RECEIVED} to the app's own package, which the app
 * receives with a receiver declared in its manifest (intent-filter: that action and the
 * category of the app's package name).
 */
public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static Set<String> sTags = Collections.emptySet();

    /** Starts the push service: there is no push server to connect to; see deliverMessage. */
    public static void init(Context context) {
    }

    /** Keeps the tags (the alias is not used here) and reports success (code 0) to the callback. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags,
            TagAliasCallback callback) {
        synchronized (JPushInterface.class) {
            sTags = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
        }
        callback.gotResult(0, alias, tags);
    }

    /** The stand-in's own entry for tests: the tags last set through setAliasAndTags. */
    public static synchronized Set<String> getTags() {
        return sTags;
    }

    /**
     * The stand-in's own entry for tests and the start, in place of the push server: delivers the
     * custom message {@code message} (no extras: {@link #EXTRA_EXTRA} is "{}") to the app of
     * {@code context}.
     */
    public static void deliverMessage(Context context, String message) {
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_EXTRA, "{}");
        context.sendBroadcast(intent);
    }
}
