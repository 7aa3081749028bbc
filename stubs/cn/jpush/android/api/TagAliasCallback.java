package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for JPush's TagAliasCallback: told the outcome of setting the alias and tags
 * (code 0 = done).
 */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
