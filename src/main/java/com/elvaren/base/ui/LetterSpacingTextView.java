/*
 * Wraps setLetterSpacing behind an API check, so callers need not test the version themselves.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose letter spacing can be set on any API level that supports it (21 and up).
 */
public class LetterSpacingTextView extends TextView {

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param spacing extra space between letters, in ems
     */
    public void setCustomLetterSpacing(float spacing) {
        // Below API 21 the call does nothing, and the text keeps its default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLetterSpacing(spacing);
        }
    }
}
