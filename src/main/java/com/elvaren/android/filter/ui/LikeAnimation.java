/*
 * Two ready-made animator recipes for AnimationBuilder; each constant holds start and end values
 * for alpha and scale.
 */
package com.elvaren.android.filter.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import com.elvaren.base.anim.builder.AnimationBuilder;

/**
 * The heart on a filter tile, named after the state the tile leaves: UNLIKE pops the heart in as
 * the filter becomes a favourite, LIKE fades it out as the filter stops being one.
 */
public enum LikeAnimation implements AnimationBuilder.Effect {
    /**
     * Alpha goes from 0 to 1 and scale from 0 to 1, so the heart grows in from nothing.
     */
    UNLIKE(0f, 1f, 0f, 1f),
    /**
     * Alpha goes from 1 to 0 while scale grows from 1 to 1.5, so the heart swells as it fades.
     */
    LIKE(1f, 0f, 1f, 1.5f);

    private final float fromAlpha;
    private final float toAlpha;
    private final float fromScale;
    private final float toScale;

    LikeAnimation(float fromAlpha, float toAlpha, float fromScale, float toScale) {
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        this.fromScale = fromScale;
        this.toScale = toScale;
    }

    @Override
    public Animator createAnimator(View target) {
        // One animator moves alpha, X scale and Y scale together; no duration is set here.
        return ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat(View.ALPHA, fromAlpha, toAlpha),
                PropertyValuesHolder.ofFloat(View.SCALE_X, fromScale, toScale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromScale, toScale));
    }
}
