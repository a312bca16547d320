/*
 * Overrides setPressed so that every new pressed state, after super has stored it, is also handed
 * with this view to ViewUtils.scaleWhilePressed. Apart from that it behaves as a plain
 * RelativeLayout.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.elvaren.base.util.ViewUtils;

/**
 * A RelativeLayout that shrinks a little while it is pressed.
 */
public class ScaleRelativeLayout extends RelativeLayout {

    public ScaleRelativeLayout(Context context) {
        super(context);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        ViewUtils.scaleWhilePressed(this, pressed);
    }
}
