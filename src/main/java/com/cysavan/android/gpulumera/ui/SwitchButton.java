/*
 * A checkable switch drawn by hand from four drawables, with one float, position, driving both the
 * slider and the mask's alpha. setChecked animates position over 200 ms from wherever it is now,
 * while setCheckedNotAnimation jumps straight to the end value. Every change goes through
 * invalidate, and onDraw draws track, mask, frame and slider in that order, so each one lies over
 * the ones before it. Nothing is drawn until setSwitchDrawables has been called.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * Switch drawn from four pictures: the track (normal), a mask laid over the track, a frame and the
 * slider. Checked masks the track and puts the slider left; unchecked shows the track with the
 * slider right (the settings rows check it for "off"). setChecked slides the slider;
 * setCheckedNotAnimation moves it at once.
 */
public class SwitchButton extends View implements Checkable {
    private boolean checked;
    /** Slider position: 0 left (checked), 1 right (unchecked). */
    private float position = 1f;
    private ValueAnimator animator;
    private Drawable frame;
    private Drawable stateNormal;
    private Drawable stateMask;
    private Drawable slider;

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwitchDrawables(int frameRes, int stateNormalRes, int stateMaskRes, int sliderRes) {
        frame = ContextCompat.getDrawable(getContext(), frameRes);
        stateNormal = ContextCompat.getDrawable(getContext(), stateNormalRes);
        // mutate gives this view its own drawable state. The alpha set on the mask in onDraw then
        // does not reach other users of the same resource.
        stateMask = ContextCompat.getDrawable(getContext(), stateMaskRes).mutate();
        slider = ContextCompat.getDrawable(getContext(), sliderRes);
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Returns early when the state is unchanged, so no animation restarts. checked is set
        // before the slide finishes, so isChecked reports the target at once.
        if (this.checked == checked) return;
        this.checked = checked;
        // Cancels any running animator so two animators never write position at the same time. The
        // new one starts from the current position, so reversing halfway through a slide is
        // smooth.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(position, checked ? 0f : 1f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setCheckedNotAnimation(boolean checked) {
        // Cancels first; otherwise a running animator's next update would overwrite the position
        // set below.
        if (animator != null) animator.cancel();
        this.checked = checked;
        position = checked ? 0f : 1f;
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // A view with no room inside its padding draws nothing, which avoids empty or negative
        // bounds.
        if (w <= 0 || h <= 0) return;
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        if (stateNormal != null) {
            stateNormal.setBounds(0, 0, w, h);
            stateNormal.draw(canvas);
        }
        if (stateMask != null) {
            // Derives the mask's opacity from the slider. Position 0 (checked) gives 255, a fully
            // masked track; position 1 gives 0; halfway, 0.5, gives 127.
            stateMask.setAlpha((int) (255 * (1f - position)));
            stateMask.setBounds(0, 0, w, h);
            stateMask.draw(canvas);
        }
        if (frame != null) {
            frame.setBounds(0, 0, w, h);
            frame.draw(canvas);
        }
        if (slider != null) {
            // The slider is a square of side min(h, w/2). For w=100 and h=40 the side is 40, and
            // left runs from 0 when checked to 60 when unchecked. top centres the square
            // vertically.
            int size = Math.min(h, w / 2);
            int left = (int) ((w - size) * position);
            int top = (h - size) / 2;
            // Passes the view's drawable state, such as pressed or enabled, to the slider so its
            // state-dependent look follows the view.
            slider.setState(getDrawableState());
            slider.setBounds(left, top, left + size, top + size);
            slider.draw(canvas);
        }
        canvas.restore();
    }
}
