package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for umeng's FeedbackAgent: the feedback screen is a plain dialog with a text box. What
 * the user submits is kept in this process (there is no feedback server) and can be read with
 * {@link #getSentFeedback()}.
 */
public class FeedbackAgent {
    private static final List<String> sSent = new ArrayList<String>();

    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    /** Fetches the replies to earlier feedback; with no feedback server there are none. */
    public void sync() {
    }

    public void startFeedbackActivity() {
        final EditText input = new EditText(mContext);
        input.setHint("请输入您的意见或建议");
        new AlertDialog.Builder(mContext)
                .setTitle("意见反馈")
                .setView(input)
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        if (text.length() == 0) {
                            Toast.makeText(mContext, "反馈内容为空,未提交", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        synchronized (sSent) {
                            sSent.add(text);
                        }
                        Toast.makeText(mContext, "反馈已提交:" + text, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** The stand-in's own entry for tests: the feedback texts submitted so far, oldest first. */
    public static List<String> getSentFeedback() {
        synchronized (sSent) {
            return Collections.unmodifiableList(new ArrayList<String>(sSent));
        }
    }
}
