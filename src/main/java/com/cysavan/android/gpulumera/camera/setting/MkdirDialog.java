/*
 * A dialog that asks for a name and hands the typed text to a listener supplied by the caller.
 * onCreate inflates the layout, finds the views and wires four handlers. Cancel dismisses the
 * dialog and confirm passes the text to the listener. The clear button and the field's focus
 * changes swap between a hint view and a clear icon, and hide the soft keyboard when the field
 * ends up empty. setListener must be called before confirm can be tapped, because confirm calls
 * the listener with no null check.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleRelativeLayout;

public class MkdirDialog extends Dialog {

    public interface OnNameConfirmListener {
        void onConfirm(String name);
    }

    /**
     * Read only when confirm is tapped, so it may be set before or after the dialog is shown.
     */
    private OnNameConfirmListener listener;

    private EditText nameInput;
    private TextView hintView;
    private ImageView clearButton;
    private RippleRelativeLayout cancelButton;
    private RippleRelativeLayout confirmButton;

    public MkdirDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_mkdir);

        nameInput = findViewById(R.id.et_mkdir_name);
        hintView = findViewById(R.id.tv_mkdir_hint);
        clearButton = findViewById(R.id.iv_mkdir_clear);
        cancelButton = findViewById(R.id.ly_mkdir_cancel);
        confirmButton = findViewById(R.id.ly_mkdir_confirm);

        cancelButton.setOnClickRippleListener(new OnClickRippleListener() {
            @Override
            public void onClickRipple(View btn) {
                dismiss();
            }
        });
        confirmButton.setOnClickRippleListener(new OnClickRippleListener() {
            @Override
            public void onClickRipple(View btn) {
                // The text goes out exactly as typed, so it may be empty or blank, and the dialog
                // stays open after the listener returns.
                String name = nameInput.getText().toString();
                listener.onConfirm(name);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the field back in its empty look: the icon is hidden, the hint is shown,
                // focus is dropped and the keyboard is asked to stay hidden.
                clearButton.setVisibility(View.INVISIBLE);
                hintView.setVisibility(View.VISIBLE);
                nameInput.setText("");
                // Clearing focus also fires the focus listener below, and its empty-text branch
                // repeats these same resets.
                nameInput.clearFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus swaps the hint for the clear icon whatever the text. Losing focus
                // with text in the field leaves the icon showing, so the text can still be
                // cleared.
                if (hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                    hintView.setVisibility(View.INVISIBLE);
                } else {
                    // Restore the hint once the field is left empty
                    if (nameInput.getText().toString().isEmpty()) {
                        clearButton.setVisibility(View.INVISIBLE);
                        hintView.setVisibility(View.VISIBLE);
                        nameInput.clearFocus();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });
    }


    public void setListener(OnNameConfirmListener listener) {
        this.listener = listener;
    }
}
