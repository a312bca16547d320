/*
 * Dialog sized to fill the whole window, built on BaseDialog with the dialog_message layout. The
 * constructors store the title and message and pass the button listener to setCallback. initViews
 * then fills titleView and tv_message from them. The two-argument constructor passes a null title,
 * which moves the message into the title view.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ui.BaseDialog;

/**
 * A full-screen message dialog with a positive and a negative button. Without a title the message
 * takes the title's place.
 */
public class MessageDialog extends BaseDialog {
    /** The dialog body (ly_dialog). */
    protected ViewGroup dialogLayout;
    private final String title;
    private final String message;

    public MessageDialog(Context context, String message, OnButtonListener listener) {
        this(context, null, message, listener);
    }

    public MessageDialog(Context context, String title, String message, OnButtonListener listener) {
        super(context);
        this.title = title;
        this.message = message;
        setCallback(listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // Sizes the window to MATCH_PARENT in both directions; when there is no window, this
            // step is skipped.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        dialogLayout = (ViewGroup) findViewById(R.id.ly_dialog);
        TextView messageView = (TextView) findViewById(R.id.tv_message);
        // A null title puts the message into the title view and hides the message view.
        if (title == null) {
            if (titleView != null) titleView.setText(message);
            if (messageView != null) messageView.setVisibility(View.GONE);
        } else {
            if (titleView != null) {
                titleView.setText(title);
                // A non-null empty title hides only the title view while the message shows
                // normally, so null and empty titles lead to different layouts.
                titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            }
            if (messageView != null) messageView.setText(message);
        }
    }
}
