/*
 * The constructor reads density, the real display size and the smallest screen width once. Every
 * scaling method multiplies by resizeFactor, which is the screen ratio on a large screen and 1
 * otherwise. getInstance returns the stored instance when it has been set, and otherwise builds a
 * fresh helper on the application context. The static view helpers work on layout params alone and
 * need no instance.
 */
package com.elvaren.base.display;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvaren.base.util.TextSizeType;

/**
 * Converts sizes for the current display. Layouts are drawn for a screen 360 dp wide; on a large
 * screen (smallest width 600 dp or more) dimens and dp values grow with the screen width, so a
 * layout keeps its proportions. On other screens they are used as they are.
 */
public class DimensionHelper {
    private static final float DESIGN_WIDTH_DP = 360f;
    private static final int LARGE_SCREEN_DP = 600;

    protected static final Object lock = new Object();
    protected static DimensionHelper instance;

    protected Context context;
    /** Real size of the display in pixels, the shorter side as x. */
    protected Point displaySize;
    protected boolean isTablet;
    private final float density;

    protected DimensionHelper(Context context) {
        // This must be set before getScreenSize below, which reads it.
        this.context = context;
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        density = metrics.density;
        Point size = getScreenSize();
        // Sorting the sides makes x the portrait width, whichever way the device is held when the
        // helper is built.
        displaySize = new Point(Math.min(size.x, size.y), Math.max(size.x, size.y));
        Configuration config = res.getConfiguration();
        isTablet = config.smallestScreenWidthDp >= LARGE_SCREEN_DP;
    }

    /**
     * The shared helper once one was made (it is the app's subclass); until then a helper for
     * this context that is not kept.
     */
    public static DimensionHelper getInstance(Context context) {
        synchronized (lock) {
            if (instance != null)
                return instance;
        }
        // A helper made here is not stored, so each call before instance is set builds a new one.
        return new DimensionHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Real display size in pixels, as the device is held.
     */
    public Point getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getRealSize(size);
        }
        // When no window manager is available or the real size reads as zero, the display metrics
        // size is used.
        if (size.x <= 0 || size.y <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }

    public int getNavigationBarHeight() {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Looks up the platform dimen by name and gives 0 when the platform does not define it.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Width of the screen over the width layouts are drawn for: below 1 on narrow phones.
     */
    public float getScreenRatio() {
        // The shorter side in dp is divided by 360. A 1080 px side at density 3 gives 360 / 360 =
        // 1; a 1600 px side at density 2 gives 800 / 360 ≈ 2.22.
        return displaySize.x / density / DESIGN_WIDTH_DP;
    }

    /**
     * True on a large screen, where dimens are scaled to the screen width.
     */
    public boolean needsResize() {
        return isTablet;
    }

    private float resizeFactor() {
        return needsResize() ? getScreenRatio() : 1f;
    }

    /**
     * A dimen resource in pixels, scaled for a large screen.
     */
    public float getDimension(int dimenRes) {
        return context.getResources().getDimension(dimenRes) * resizeFactor();
    }

    /**
     * dp to pixels, scaled for a large screen like the dimens.
     */
    public int dpToPx(int dp) {
        // On that 2.22 tablet, dpToPx(10) is round(10 × 2 × 2.22) = 44; on a density-3 phone the
        // same call gives round(10 × 3) = 30.
        return Math.round(dp * density * resizeFactor());
    }

    /**
     * Rounds a width in pixels to whole pixels.
     */
    public float roundWidth(float width) {
        return Math.round(width);
    }

    /**
     * Sets the typeface (when given) and the text size of the dimen on each view.
     */
    public void applyFont(Typeface typeface, int dimenRes, TextView... views) {
        // The size is looked up once for all views, and null entries in the array are skipped.
        float size = getDimension(dimenRes);
        for (TextView view : views) {
            if (view == null) continue;
            if (typeface != null) view.setTypeface(typeface);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Sets the text size of the dimen on each view, keeping its typeface.
     */
    public void applyTextSize(TextSizeType type, int dimenRes, TextView[] views) {
        // A null typeface makes applyFont leave each view's typeface alone.
        applyFont(null, dimenRes, views);
    }

    public static void setViewHeight(int height, View view) {
        // -1 keeps the current width.
        setViewSize(-1, height, view);
    }

    public static void setViewWidth(int width, View... views) {
        for (View view : views) {
            setViewSize(width, -1, view);
        }
    }

    /**
     * Sets the width and height in pixels; a negative value keeps that side.
     */
    public static void setViewSize(int width, int height, View view) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // A view with no params yet gets wrap_content on both sides before the given values
            // are applied.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so they count as "keep" and cannot
        // be set through this method.
        if (width >= 0) params.width = width;
        if (height >= 0) params.height = height;
        view.setLayoutParams(params);
    }
}
