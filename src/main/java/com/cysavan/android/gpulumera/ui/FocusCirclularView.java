/*
 * Draws a white outline circle, with a 2 dp stroke and a 36 dp radius, at the last point given to
 * showFocus, then clears it one second later. Each showFocus call restarts that timer, so repeated
 * calls move the circle and keep it visible.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the focus circle where the focus was asked for, and clears it a second later.
 */
public class FocusCirclularView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int focusX;
    private int focusY;
    private boolean showing;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            showing = false;
            invalidate();
        }
    };

    public FocusCirclularView(Context context) {
        this(context, null);
    }

    public FocusCirclularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // Scaled by display density, so the stroke is 2 dp wide on any screen.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void showFocus(int mode, int x, int y) {
        focusX = x;
        focusY = y;
        showing = true;
        // Removing the pending hide first means only the latest call's timer counts; otherwise an
        // earlier timer could clear a newer circle early.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 1000);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showing) {
            // x and y are drawn as given, in this view's own coordinates.
            canvas.drawCircle(focusX, focusY, 36 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
