/*
 * The builder only collects duration, delay, interpolator and listener; playOn creates the
 * Effect's animator, applies them and starts it. Each playOn makes a new animator, so one builder
 * can be played on several views.
 */
package com.elvaren.base.anim.builder;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.View;

/**
 * Plays an effect on a view: {@code AnimationBuilder.with(AnimationType.FadeIn).duration(400).playOn(view)}.
 */
public class AnimationBuilder {

    /**
     * An animation that can be played on any view.
     */
    public interface Effect {
        Animator createAnimator(View target);
    }

    private final Effect effect;
    /**
     * Milliseconds; 1000 unless duration() is called.
     */
    private long duration = 1000L;
    private long delay = 0L;
    private TimeInterpolator interpolator;
    private Animator.AnimatorListener listener;

    private AnimationBuilder(Effect effect) {
        this.effect = effect;
    }

    public static AnimationBuilder with(Effect effect) {
        return new AnimationBuilder(effect);
    }

    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationBuilder delay(long delay) {
        this.delay = delay;
        return this;
    }

    public AnimationBuilder interpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public AnimationBuilder listener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Starts the effect on the view and returns the running animator.
     */
    public Animator playOn(View target) {
        Animator animator = effect.createAnimator(target);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        if (interpolator != null) animator.setInterpolator(interpolator);
        // Added to each animator, so the same listener hears every view the builder plays on.
        if (listener != null) animator.addListener(listener);
        animator.start();
        return animator;
    }
}
