/*
 * Button presses reach onClick either directly or, for RippleRelativeLayout buttons, through
 * onClickRipple, and onClick passes them on to the OnButtonListener. A subclass that overrides
 * initViews has to call super so the title and button fields are set. The DimensionHelper is
 * fetched in the constructor for subclasses to size views with.
 */
package com.elvaren.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.elvaren.base.R;
import com.elvaren.base.display.DimensionHelper;

/**
 * A dialog drawn entirely by its layout, with a positive and a negative button. The layout is
 * getLayoutId(), or the one given to setLayout when the type is CUSTOM. After it is inflated,
 * initViews() finds the views and applyStyle() sizes them.
 */
public abstract class BaseDialog extends Dialog implements View.OnClickListener, OnClickRippleListener {

    public interface OnButtonListener {
        void onPositive(BaseDialog dialog);

        void onNegative(BaseDialog dialog);
    }

    public enum DialogType {
        DEFAULT, CUSTOM
    }

    protected View rootView;
    protected TextView titleView;
    protected View positiveButton;
    protected View negativeButton;
    protected DimensionHelper scaler;
    private OnButtonListener callback;
    private DialogType type = DialogType.DEFAULT;
    private String tag;
    /**
     * 0 means none; with type CUSTOM and no layout set, getLayoutId is used.
     */
    private int customLayout = 0;

    public BaseDialog(Context context) {
        super(context);
        scaler = DimensionHelper.getInstance(context);
    }

    public void setCallback(OnButtonListener callback) {
        this.callback = callback;
    }

    public BaseDialog setType(DialogType type) {
        this.type = type;
        return this;
    }

    public BaseDialog setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The layout used when the type is CUSTOM.
     */
    public BaseDialog setLayout(int layoutRes) {
        this.customLayout = layoutRes;
        return this;
    }

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // requestFeature has to run before setContentView, because Android rejects it once
            // content is added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // The transparent window background lets the layout draw the dialog's whole shape.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(type == DialogType.CUSTOM && customLayout != 0 ? customLayout : getLayoutId());
        // The first child of the content frame is the root of the inflated layout.
        rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        initViews();
        applyStyle();
    }

    /**
     * Finds the title and the two buttons (tv_title, btn_posi, btn_nega) and listens to the
     * buttons.
     */
    protected void initViews() {
        // Any of the three may be missing from the layout and stay null; listenTo and onClick
        // allow for that.
        titleView = (TextView) findViewById(R.id.tv_title);
        positiveButton = findViewById(R.id.btn_posi);
        negativeButton = findViewById(R.id.btn_nega);
        listenTo(positiveButton);
        listenTo(negativeButton);
    }

    private void listenTo(View button) {
        // A RippleRelativeLayout gets only the ripple listener. If it also had the click listener,
        // its performClick would deliver both, and onClick would run twice.
        if (button instanceof RippleRelativeLayout) {
            ((RippleRelativeLayout) button).setOnClickRippleListener(this);
        } else if (button != null) {
            button.setOnClickListener(this);
        }
    }

    /**
     * Sizes and fonts, once the views are found.
     */
    protected void applyStyle() {
    }

    /**
     * The positive and negative buttons go to the listener; without one they close the dialog.
     */
    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        if (v == null || (v != positiveButton && v != negativeButton)) return;
        // When a callback is set the dialog stays open, and the callback must dismiss it.
        if (callback == null) {
            dismiss();
        } else if (v == positiveButton) {
            callback.onPositive(this);
        } else {
            callback.onNegative(this);
        }
    }

    @Override
    public void onClickRipple(View v) {
        onClick(v);
    }
}
