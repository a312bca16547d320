/*
 * Draws one round-capped stroked arc and spins it as an indeterminate progress indicator. The
 * inner SpinnerAnimator runs two looping ValueAnimators. Their updates go into setStartAngle and
 * setSweepAngle, and draw paints the arc from those two fields. onBoundsChange has to run before
 * anything useful is drawn, because it sets the stroke width, the arc rectangle and the gradient
 * shader from the bounds. stop throws the animator away, and the next start builds a new one.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class CircleProgressDrawable extends Drawable implements Animatable {
    /**
     * Kept already shifted by -90 degrees by setStartAngle, so draw passes it to drawArc
     * unchanged.
     */
    private float startAngle;
    private float sweepAngle;
    /**
     * Serves as the minimum stroke width and as the input to the scaling in onBoundsChange. The
     * constructor replaces the default value.
     */
    private float strokeWidth = 7.5f;
    private Paint paint;
    /**
     * All eight stops hold the same color, so the gradient draws one uniform color whatever
     * positions holds.
     */
    private int[] colors = {
            0xFF9EE4E6, 0xFF9EE4E6, 0xFF9EE4E6, 0xFF9EE4E6
            , 0xFF9EE4E6, 0xFF9EE4E6, 0xFF9EE4E6, 0xFF9EE4E6
    };
    /**
     * Has one position per color entry. SweepGradient rejects color and position arrays of
     * different lengths.
     */
    private float[] positions = {0, .05f, .2f, .3f, .415f, .465f, .9f, 1};
    private SpinnerAnimator animator = null;
    /**
     * Filled in by onBoundsChange and all zeros until then.
     */
    private RectF arcBounds = new RectF();

    public CircleProgressDrawable(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // Creates the animator without starting it; nothing moves until start is called.
        ensureAnimator();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setStartAngle(float startAngle) {
        // drawArc measures 0 degrees at three o'clock, so subtracting 90 makes an input of 0 begin
        // at twelve o'clock. Only this setter invalidates, and each redraw it triggers also picks
        // up the latest sweep value.
        this.startAngle = startAngle - 90f;
        invalidateSelf();
    }

    public void setSweepAngle(float sweepAngle) {
        // There is no invalidateSelf here; the start-angle updates request the redraws.
        this.sweepAngle = sweepAngle;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Stroke width scales with the shorter side. For 200 px and strokeWidth 7.5: baseWidth =
        // 25, shrink = 1.3125, strokeInset = 25 - 9.84 ≈ 15.16. It never goes below the
        // constructor's strokeWidth.
        float shorterSide = Math.min(bounds.width(), bounds.height());
        float baseWidth = shorterSide * 0.125f;
        float shrink = (baseWidth - strokeWidth) * 0.075f;
        float strokeInset = baseWidth - shrink * strokeWidth;
        if (strokeInset < strokeWidth) {
            strokeInset = strokeWidth;
        }

        // The same value is used as the stroke width and as the inset from each edge. A stroke
        // centred on arcBounds therefore keeps half a stroke of margin inside the bounds.
        paint.setStrokeWidth(strokeInset);

        arcBounds.left = bounds.left + strokeInset;
        arcBounds.top = bounds.top + strokeInset;
        arcBounds.right = bounds.right - strokeInset;
        arcBounds.bottom = bounds.bottom - strokeInset;

        // The centre is strokeInset plus half the arc size, with each size clamped to at least 1
        // px. For 200 px bounds at the origin the arc is about 169.7 px wide, giving a centre of
        // 15.16 + 84.84 = 100.
        SweepGradient sweepGradient = new SweepGradient(
                strokeInset + (arcBounds.width() < 1.0f ? 1.0f : arcBounds.width()) / 2.0f,
                strokeInset + (arcBounds.height() < 1.0f ? 1.0f : arcBounds.height()) / 2.0f,
                colors,
                positions);
        paint.setShader(sweepGradient);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Translucent, because the arc covers only part of its bounds.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Creates the animator only if it is missing. The constructor calls it, and start calls it
     * again after stop has cleared the field.
     */
    private void ensureAnimator() {
        if (animator == null) {
            animator = new SpinnerAnimator(this);
        }
    }


    /**
     * Start animating.
     */
    @Override
    public void start() {
        ensureAnimator();
        // Calling start while already running restarts both ValueAnimators from their first value.
        animator.startAnimations();
    }

    /**
     * Holds the two animators that feed the angles. It keeps a reference to the owning drawable
     * until stopAnimations clears it.
     */
    private class SpinnerAnimator {

        private ValueAnimator startAnimator;
        private ValueAnimator sweepAnimator;
        private CircleProgressDrawable owner;

        public SpinnerAnimator(CircleProgressDrawable owner) {
            this.owner = owner;

            // Thirteen values are spaced evenly over the 1250 ms cycle, about 104 ms apart. The
            // start angle falls from 360 to 0 while the sweep grows from 20 to 160 and shrinks
            // back, so the arc moves counter-clockwise as it stretches and contracts. At 625 ms
            // both are at their seventh value: start 170, drawn at 80, and sweep 90.
            startAnimator = ValueAnimator.ofFloat(360f, 350f, 340f, 320f, 290f, 230f, 170f, 110f,
                    40f, 30f, 20f, 10f, 0f);
            sweepAnimator = ValueAnimator.ofFloat(20f, 20f, 20f, 20f, 40f, 70f, 90f, 140f, 160f,
                    60f, 40f, 20f, 20f);

            // Field initializers run before the constructor body, so both listener fields are
            // already set here. Equal durations, linear timing and RESTART keep the two animators
            // in phase on every loop.
            startAnimator.addUpdateListener(startListener);
            startAnimator.setDuration(1250);
            startAnimator.setInterpolator(new LinearInterpolator());
            startAnimator.setRepeatCount(ValueAnimator.INFINITE);
            startAnimator.setRepeatMode(ValueAnimator.RESTART);
            startAnimator.setStartDelay(0);

            sweepAnimator.addUpdateListener(sweepListener);
            sweepAnimator.setDuration(1250);
            sweepAnimator.setInterpolator(new LinearInterpolator());
            sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
            sweepAnimator.setRepeatMode(ValueAnimator.RESTART);
            sweepAnimator.setStartDelay(0);
        }

        /**
         * Passes each animated value to the owner. If that throws, this animator is ended through
         * endAnimator, which ignores null.
         */
        private ValueAnimator.AnimatorUpdateListener startListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {
                    float val = (float) valueAnimator.getAnimatedValue();
                    owner.setStartAngle(val);
                } catch (Exception e) {
                    endAnimator(startAnimator);
                }
            }
        };

        private ValueAnimator.AnimatorUpdateListener sweepListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {
                    float val = (float) valueAnimator.getAnimatedValue();
                    owner.setSweepAngle(val);
                } catch (Exception e) {
                    endAnimator(sweepAnimator);
                }
            }
        };

        /**
         * Checks only the start animator, since startAnimations and stopAnimations always handle
         * both together.
         */
        public boolean isRunning() {
            if (startAnimator != null) {
                return startAnimator.isRunning();
            }

            return false;
        }

        private void startAnimator(ValueAnimator animator) {
            if (animator != null) {
                animator.start();
            }
        }

        private void endAnimator(ValueAnimator animator) {
            if (animator != null) {
                animator.end();
            }
        }

        public void startAnimations() {
            startAnimator(startAnimator);
            startAnimator(sweepAnimator);
        }

        /**
         * Ends both animators and then drops them and the owner, so this instance cannot run
         * again. stop discards it, and start creates a fresh one.
         */
        public void stopAnimations() {
            endAnimator(startAnimator);
            endAnimator(sweepAnimator);

            startAnimator = null;
            sweepAnimator = null;

            owner = null;
        }
    }

    /**
     * Stop animating.
     */
    @Override
    public void stop() {

        if (animator != null) {
            animator.stopAnimations();
        }
        animator = null;
    }

    /**
     * Whether animation is running.
     */
    @Override
    public boolean isRunning() {
        if (animator != null) {
            return animator.isRunning();
        }

        return false;
    }


}
