/*
 * Static view helpers: a press-scale animation, and release routines that detach drawables from a
 * view tree, including trees held through weak references.
 */
package com.elvaren.base.util;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ViewUtils {
    private static final float PRESSED_SCALE = 0.95f;

    /**
     * Shrinks a pressed view a little and brings it back when released.
     */
    public static void scaleWhilePressed(View view, boolean pressed) {
        float scale = pressed ? PRESSED_SCALE : 1f;
        // Animates from the current scale, so a quick release reverses a press that is still
        // running.
        view.animate().scaleX(scale).scaleY(scale).setDuration(100L);
    }

    /**
     * Lets go of the drawables a view tree holds, so their bitmaps can be freed.
     */

    public static void releaseView(View view) {
        if (view == null) return;
        Drawable background = view.getBackground();
        if (background != null) {
            // Clears the callback so the drawable no longer refers back to the view.
            background.setCallback(null);
            view.setBackground(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are released before removal, so every nested drawable is dropped.
                releaseView(group.getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children stay attached.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    public static void releaseViews(SparseArray<WeakReference<View>> views) {
        if (views == null) return;
        for (int i = 0; i < views.size(); i++) {
            WeakReference<View> ref = views.valueAt(i);
            // A cleared reference gives null, which releaseView ignores.
            if (ref != null) releaseView(ref.get());
        }
        // The collection is emptied after use, so the views are not released twice.
        views.clear();
    }

    public static void releaseViews(List<WeakReference<View>> views) {
        if (views == null) return;
        for (WeakReference<View> ref : views) {
            if (ref != null) releaseView(ref.get());
        }
        views.clear();
    }
}
