/*
 * Pushes a theme color to a set of registered view targets. A ValueAnimator configured in init
 * reports each animation frame to updateListener, which stores the value in currentColor and fans
 * it out through applyColor to every target in viewTargets. ThemeMode picks the base and shadow
 * colors, and getColor reports the current mode's color. release tells each target to release and
 * drops the collections, after which applyColor does nothing.
 */
package com.elvaren.base.theme;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThemeColorAnimator {

    /**
     * Each view maps to the target that receives color updates; applyColor walks only the values.
     */
    private HashMap<View, ColorTarget> viewTargets;

    private ArrayList<Object> queue;
    private ArrayList<Object> registry;
    /**
     * Read once in init, so changing it later does not change the animator.
     */
    private int duration = 500;
    private ThemeMode mode = ThemeMode.CAMERA;

    @ColorInt
    private int currentColor;
    private ValueAnimator animator;

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The animated value is unboxed as an Integer, so the animator must be given int
            // values.
            currentColor = (int) animation.getAnimatedValue();
            applyColor(currentColor);
        }
    };

    public ThemeColorAnimator(Context context){
        init(context, ThemeMode.CAMERA);
    }

    private void init(Context context, @NonNull ThemeMode mode){
        queue = new ArrayList<>();
        registry = new ArrayList<>();
        viewTargets = new HashMap<>();
        animator = new ValueAnimator();
        animator.setDuration(duration);
        animator.addUpdateListener(updateListener);
        // setMode runs before currentColor is set, so the start color is the mode's color, which
        // is 0xFF454545 for CAMERA.
        setMode(mode);
        currentColor = mode.getColor();
    }

    public void setMode(@NonNull ThemeMode mode){
        // The @NonNull annotation is not enforced at runtime, so a null that slips through is
        // mapped to ERROR.
        this.mode = mode == null ? ThemeMode.ERROR : mode;
    }

    /**
     * Returns the mode's fixed color, not the animated currentColor.
     */
    public int getColor(){
        if (mode != null){
            return mode.getColor();
        }
        return ThemeMode.ERROR.getColor();
    }

    /**
     * Each collection is nulled after clearing, so a second call does nothing, and later
     * applyColor calls skip every target.
     */
    public void release(){
        if (registry != null){
            registry.clear();
            registry = null;
        }
        if (queue != null){
            queue.clear();
            queue = null;
        }
        if (viewTargets != null){
            for (Map.Entry<View, ColorTarget> entry : viewTargets.entrySet()){
                entry.getValue().onRelease();
            }
            viewTargets.clear();
            viewTargets = null;
        }
    }

    public void applyColor(@ColorInt int color){

        if (viewTargets != null){
            for (Map.Entry<View, ColorTarget> entry : viewTargets.entrySet()){
                applyToTarget(entry.getValue(), color);
            }
        }
    }

    private void applyToTarget(ColorTarget target, @ColorInt int color){
        if (target != null){
            target.onColor(color);
        }
    }

    /**
     * ARGB color ints. For BEAUTY and VIDEO, the shadow is the main color with its alpha byte
     * lowered from 0xFF to 0x90, while ERROR uses the same value for both.
     */
    public enum ThemeMode {
        CAMERA {
            @Override
            @ColorInt
            public int getColor() {
                return 0xFF454545;
            }

            @Override
            @ColorInt
            public int getShadowColor() {
                return 0x9055C0BB;
            }
        },
        BEAUTY {
            @Override
            @ColorInt
            public int getColor() {
                return 0xFFF7A8A8;
            }

            @Override
            @ColorInt
            public int getShadowColor() {
                return 0x90F7A8A8;
            }
        },
        VIDEO {
            @Override
            @ColorInt
            public int getColor() {
                return 0xFFB892D0;
            }

            @Override
            @ColorInt
            public int getShadowColor() {
                return 0x90B892D0;
            }
        },
        ERROR {
            @Override
            @ColorInt
            public int getColor() {
                return 0xFFFF0000;
            }

            @Override
            @ColorInt
            public int getShadowColor() {
                return 0xFFFF0000;
            }
        };

        @ColorInt public abstract int getColor();
        @ColorInt public abstract int getShadowColor();
    }

    /**
     * onColor is called on every animation frame with the new color, and onRelease is called once
     * from release.
     */
    private interface ColorTarget {
        void onColor(int color);
        void onRelease();
    }

}
