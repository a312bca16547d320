/*
 * Overrides setPressed so that each pressed-state change is stored by super and then passed, with
 * this view, to ViewUtils.scaleWhilePressed. All other behaviour is that of TextView.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elvaren.base.util.ViewUtils;

/**
 * A TextView that shrinks a little while it is pressed.
 */
public class ScaleTextView extends TextView {

    public ScaleTextView(Context context) {
        super(context);
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        ViewUtils.scaleWhilePressed(this, pressed);
    }
}
