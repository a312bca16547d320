/*
 * Draws a circular progress indicator with a faint full rim and a white arc on top of it. The arc
 * starts at twelve o'clock and sweeps clockwise by the progress value in degrees. setProgress
 * clamps the value and asks for a redraw, and onDraw fits the ring inside the padding.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a ring whose arc covers progress degrees (0-360).
 */
public class ProgressWheel extends View {
    private int progress = 0;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets a 4 dp stroke converted to pixels, so density 2.0 gives 8 px. Both paints share
        // this width so the rim and the bar line up exactly.
        float width = 4 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(0x33FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        // Clamps the value to 0..360, so 400 becomes 360 and -5 becomes 0. The arc therefore never
        // goes past a full turn or below zero.
        this.progress = Math.max(0, Math.min(360, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path. Insetting the oval by half the stroke width keeps the
        // ring's outer edge inside the padding instead of clipping it.
        float inset = barPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // A start angle of -90 puts the arc's beginning at the top, over the rim drawn just
        // before.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
