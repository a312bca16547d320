/*
 * Draws a centred bar whose ends are fully rounded, one eighth of the view's width and a third of
 * its height. setColor changes the bar paint and redraws. setSolidBackground switches the view's
 * own background between opaque white and transparent.
 */
package com.cysavan.android.gpulumera.filter.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The handle bar on top of the filter panel: a rounded bar in the given colour, over a white
 * strip when the background is solid.
 */
public class IndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default bar colour is a mostly opaque white.
        paint.setColor(0xDDFFFFFF);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setSolidBackground(boolean solid) {
        setBackgroundColor(solid ? 0xFFFFFFFF : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 240×30 view gives a 30×10 bar at (105,10)-(135,20), with corner radius 5, so
        // its ends are semicircles.
        float barWidth = getWidth() / 8f;
        float barHeight = getHeight() / 3f;
        bar.set((getWidth() - barWidth) / 2, (getHeight() - barHeight) / 2, (getWidth() + barWidth) / 2, (getHeight() + barHeight) / 2);
        canvas.drawRoundRect(bar, barHeight / 2, barHeight / 2, paint);
    }
}
