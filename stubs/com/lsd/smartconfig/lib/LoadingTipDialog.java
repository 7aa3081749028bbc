package com.lsd.smartconfig.lib;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Stand-in for lsd smartconfig's LoadingTipDialog: a spinning progress dialog with a message, one
 * per screen, so the screen that showed it can dismiss it again.
 */
public class LoadingTipDialog extends ProgressDialog {
    private static LoadingTipDialog sInstance;

    private LoadingTipDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public static synchronized LoadingTipDialog getInstance(Context context) {
        if (sInstance == null || sInstance.getContext() != context) {
            sInstance = new LoadingTipDialog(context);
        }
        return sInstance;
    }

    public void show(String msg) {
        setMessage(msg);
        show();
    }
}
