package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for zxing's CaptureActivity (the build this app uses, which returns result code 1005
 * with the scanned camera UID in the extra "UID"): there is no camera to scan with here, so the
 * screen is a text box where the code on the camera's label is typed, and a button that returns
 * it as the scan result.
 */
public class CaptureActivity extends Activity {
    static final int RESULT_UID = 1005;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView tip = new TextView(this);
        tip.setText("请输入摄像机标签上的UID");
        root.addView(tip);

        final EditText uidText = new EditText(this);
        uidText.setSingleLine(true);
        uidText.setHint("UID");
        root.addView(uidText);

        Button done = new Button(this);
        done.setText("确定");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("UID", uidText.getText().toString().trim());
                setResult(RESULT_UID, data);
                finish();
            }
        });
        root.addView(done);

        setContentView(root);
    }
}
