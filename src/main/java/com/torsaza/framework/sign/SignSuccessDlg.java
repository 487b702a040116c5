/*
 * A title-less dialog built in code: a white vertical panel with a centered message above a button
 * that dismisses it. setDatas fills in the message from a SignInfo.
 */
package com.torsaza.framework.sign;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.data.SignInfo;

/**
 * Shown after the seventh day signed in a row: the week is complete, with its reward.
 */
public class SignSuccessDlg extends Dialog {

    private final TextView message;

    public SignSuccessDlg(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The padding is 16 dp converted by display density and truncated: at density 2.0 it is 32
        // px on each side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(pad, pad, pad, pad);
        message = new TextView(context);
        message.setTextColor(0xFF222222);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        root.addView(message);
        Button ok = new Button(context);
        // The button text is a fixed literal, not a string resource.
        ok.setText("知道了");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(ok);
        setContentView(root);
    }

    public void setDatas(SignInfo info) {
        // info must not be null. Its two values are joined into a fixed text by string
        // concatenation, replacing any earlier message.
        message.setText("已连续签到" + info.getCc() + "天，获得" + info.getMs());
    }
}
