/*
 * Static holder for typefaces the base views share, filled once by init.
 */
package com.elvaren.base.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces shared by the base views. Subclasses add the app's own.
 */
public class BaseFonts {
    public static Typeface textFont;

    /**
     * Sets the plain text font once: the system sans-serif.
     */
    public static void init(Context context) {
        // Repeated init calls keep the typeface that is already set.
        if (textFont == null) {
            textFont = Typeface.create("sans-serif", Typeface.NORMAL);
        }
    }
}
