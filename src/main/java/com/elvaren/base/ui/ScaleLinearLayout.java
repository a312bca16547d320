/*
 * Overrides setPressed so that each change of pressed state is also passed, with this view, to
 * ViewUtils.scaleWhilePressed once super has stored it. Apart from that it behaves as a plain
 * LinearLayout.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elvaren.base.util.ViewUtils;

/**
 * A LinearLayout that shrinks a little while it is pressed.
 */
public class ScaleLinearLayout extends LinearLayout {

    public ScaleLinearLayout(Context context) {
        super(context);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        ViewUtils.scaleWhilePressed(this, pressed);
    }
}
