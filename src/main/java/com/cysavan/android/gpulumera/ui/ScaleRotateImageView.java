/*
 * An ImageView that passes every pressed-state change to ViewUtils.scaleWhilePressed after the
 * normal handling, so its scale follows the press.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvaren.base.util.ViewUtils;

/**
 * An image button that shrinks a little while it is pressed; callers rotate it with the device.
 */
public class ScaleRotateImageView extends ImageView {

    public ScaleRotateImageView(Context context) {
        super(context);
    }

    public ScaleRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // super runs first, so the view's pressed state is already updated when the helper is
        // called.
        super.setPressed(pressed);
        ViewUtils.scaleWhilePressed(this, pressed);
    }
}
