/*
 * A touch down records the point and starts a ValueAnimator that grows the radius. Each update
 * invalidates, and dispatchDraw paints the circle after the children, so it lies over them. The
 * click itself still goes through normal click handling, and performClick adds the ripple
 * listener's call.
 */
package com.elvaren.base.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws a ripple from the touch point and reports the click to its
 * OnClickRippleListener.
 */
public class RippleRelativeLayout extends RelativeLayout {
    private static final long RIPPLE_DURATION = 300L;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The default is black at low alpha, so the circle only darkens what is below it.
     */
    private int rippleColor = 0x33000000;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;
    private ValueAnimator rippleAnimator;
    private OnClickRippleListener rippleListener;

    public RippleRelativeLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        // Clickable, so onTouchEvent consumes the gesture and a tap reaches performClick.
        setClickable(true);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
    }

    public void setOnClickRippleListener(OnClickRippleListener listener) {
        this.rippleListener = listener;
        setClickable(true);
    }

    public int getRippleColor() {
        return rippleColor;
    }

    public void setRippleColor(int color) {
        this.rippleColor = color;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a down starts the ripple; moves and ups go straight to the normal handling, which
        // detects the click.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled()) {
            startRipple(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (rippleListener != null) {
            rippleListener.onClickRipple(this);
            // With a listener set, the click counts as handled even when no OnClickListener is
            // set.
            return true;
        }
        return handled;
    }

    private void startRipple(float x, float y) {
        rippleX = x;
        rippleY = y;
        // A new touch cancels the running ripple, so only one circle is drawn.
        if (rippleAnimator != null) rippleAnimator.cancel();
        // The radius reaches the corner farthest from the touch. A tap at (10, 10) in a 100 × 60
        // view grows to hypot(90, 50) ≈ 103 px, so the circle covers the whole view.
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        rippleAnimator = ValueAnimator.ofFloat(0f, maxRadius);
        rippleAnimator.setDuration(RIPPLE_DURATION);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleRadius = (float) animation.getAnimatedValue();
                // At the end the radius drops to 0, so dispatchDraw stops drawing the circle.
                if (animation.getAnimatedFraction() >= 1f) rippleRadius = 0f;
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rippleRadius > 0f) {
            ripplePaint.setColor(rippleColor);
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
