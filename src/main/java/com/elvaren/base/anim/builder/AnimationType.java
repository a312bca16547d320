/*
 * Each constant animates the target's alpha property from its first value to its second, so FadeIn
 * goes from transparent to opaque and FadeOut back.
 */
package com.elvaren.base.anim.builder;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public enum AnimationType implements AnimationBuilder.Effect {
    FadeIn(0f, 1f),
    FadeOut(1f, 0f);

    private final float fromAlpha;
    private final float toAlpha;

    AnimationType(float fromAlpha, float toAlpha) {
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    @Override
    public Animator createAnimator(View target) {
        return ObjectAnimator.ofFloat(target, "alpha", fromAlpha, toAlpha);
    }
}
