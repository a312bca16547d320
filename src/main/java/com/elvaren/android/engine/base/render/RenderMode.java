/*
 * Names the four quarter-turn rotations, each carrying its angle in degrees for getDegrees.
 */
package com.elvaren.android.engine.base.render;

/**
 * Rotation applied when an image is drawn.
 */
public enum RenderMode {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    private final int degrees;

    RenderMode(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }
}
