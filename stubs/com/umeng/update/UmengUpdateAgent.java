package com.umeng.update;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for umeng's UmengUpdateAgent: there is no update server here, so a check always finds
 * that no newer version is published and tells the user so in a toast.
 */
public class UmengUpdateAgent {
    public static void forceUpdate(Context context) {
        Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
    }
}
