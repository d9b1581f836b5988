// Stand-in for the MaterialDesign library's Dialog, which no registry serves: a platform dialog with
// the title, the message, an accept button and an optional cancel button.
package com.gc.materialdesign.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Dialog extends android.app.Dialog {
    private final String mTitle;
    private final String mMessage;
    private String mCancelText;
    private View.OnClickListener mOnAccept;
    private View.OnClickListener mOnCancel;

    public Dialog(Context context, String title, String message) {
        super(context);
        mTitle = title;
        mMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView title = new TextView(getContext());
        title.setText(mTitle);
        layout.addView(title);
        TextView message = new TextView(getContext());
        message.setText(mMessage);
        layout.addView(message);
        Button accept = new Button(getContext());
        accept.setText(android.R.string.ok);
        // Unlike the library, whose accept and cancel buttons dismiss the dialog and then call the
        // listener, a tap here only calls the listener, which is read once at creation.
        accept.setOnClickListener(mOnAccept);
        layout.addView(accept);
        if (mCancelText != null) {
            Button cancel = new Button(getContext());
            cancel.setText(mCancelText);
            cancel.setOnClickListener(mOnCancel);
            layout.addView(cancel);
        }
        setContentView(layout);
    }

    public void addCancelButton(String text) {
        mCancelText = text;
    }

    public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
        mOnAccept = listener;
    }

    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
        mOnCancel = listener;
    }
}
