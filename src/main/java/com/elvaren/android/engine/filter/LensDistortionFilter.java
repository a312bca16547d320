/*
 * Feeds a lens distortion shader with two groups of circular regions. One group is a left and a
 * right region, the other a left and a right face region, each with a center, a radius and a
 * scale. applyUniforms uploads a group only when that group's flag is set, and it can send every
 * center with x and y swapped. copy does not produce an exact duplicate: it mirrors the left and
 * right centers and turns on axis swapping. clone returns that same mirrored copy.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

public class LensDistortionFilter extends BaseFilter
{
    public static String fragmentShader = "";

    private float leftScale;
    private float leftRadius;
    private float leftCenterX;
    private float leftCenterY;

    private float rightScale;
    private float rightRadius;
    private float rightCenterX;
    private float rightCenterY;

    private float leftFaceScale;
    private float leftFaceRadius;
    private float leftFaceCenterX;
    private float leftFaceCenterY;

    private float rightFaceScale;
    private float rightFaceRadius;
    private float rightFaceCenterX;
    private float rightFaceCenterY;

    private boolean swapAxes = false;
    private boolean regionsEnabled = false;
    private boolean faceRegionsEnabled = false;
    private boolean keepAspect = false;
    private boolean mirrorY = false;

    /**
     * getName returns this field instead of the base name, so subclasses can rename the filter by
     * changing it.
     */
    protected String distortionName = "distortion";



    @Override
    public Object clone() {
        return copy();
    }

    public LensDistortionFilter()
    {
        super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", fragmentShader);
    }

    @Override
    public String getName() {
        return distortionName;
    }

    public void setLeftScale(float scale) {
        this.leftScale = scale;
    }

    public void setRightScale(float scale) {
        this.rightScale = scale;
    }

    public void setLeftRadius(float radius) {
        this.leftRadius = radius;
    }

    public void setRightRadius(float radius) {
        this.rightRadius = radius;
    }

    /**
     * Only the two coordinates are copied, so later changes to the passed PointF do not reach the
     * filter.
     */
    public void setLeftCenter(PointF center) {
        this.leftCenterX = center.x;
        this.leftCenterY = center.y;
    }

    public void setRightCenter(PointF center) {
        this.rightCenterX = center.x;
        this.rightCenterY = center.y;
    }

    public void setSwapAxes(boolean swap) {
        this.swapAxes = swap;
    }

    public void setFaceRegionsEnabled(boolean enabled) {
        this.faceRegionsEnabled = enabled;
    }

    public void setRegionsEnabled(boolean enabled) {
        this.regionsEnabled = enabled;
    }

    /**
     * Only the face-region centers are mirrored vertically here; the left and right region centers
     * stay as they are.
     */
    @Override
    public void rotate() {

        super.rotate();

        this.leftFaceCenterY = 1.0f - this.leftFaceCenterY;
        this.rightFaceCenterY = 1.0f - this.rightFaceCenterY;
    }

    public void setMirrorY(boolean mirror) {
        this.mirrorY = mirror;
    }

    /**
     * Does not call super.applyUniforms. When a group's flag is off, its uniforms are not touched,
     * so the program keeps whatever values they last had.
     */
    @Override
    public void applyUniforms() {


        // swapAxes sends each center as (y, x), so (0.7, 0.6) reaches the shader as (0.6, 0.7).
        if (this.regionsEnabled) {
            GLES20.glUniform2f(getHandle("lcenter"), swapAxes ? this.leftCenterY : this.leftCenterX, swapAxes ? this.leftCenterX : this.leftCenterY);
            GLES20.glUniform1f(getHandle("lradius"), this.leftRadius);
            GLES20.glUniform1f(getHandle("lscale"), this.leftScale);
            GLES20.glUniform2f(getHandle("rcenter"), swapAxes ? this.rightCenterY : this.rightCenterX, swapAxes ? this.rightCenterX : this.rightCenterY);
            GLES20.glUniform1f(getHandle("rradius"), this.rightRadius);
            GLES20.glUniform1f(getHandle("rscale"), this.rightScale);
        }

        if (this.faceRegionsEnabled) {
            GLES20.glUniform2f(getHandle("lfcenter"), swapAxes ? this.leftFaceCenterY : this.leftFaceCenterX, swapAxes ? this.leftFaceCenterX : this.leftFaceCenterY);
            GLES20.glUniform1f(getHandle("lfradius"), this.leftFaceRadius);
            GLES20.glUniform1f(getHandle("lfscale"), this.leftFaceScale);
            GLES20.glUniform2f(getHandle("rfcenter"), swapAxes ? this.rightFaceCenterY : this.rightFaceCenterX, swapAxes ? this.rightFaceCenterX : this.rightFaceCenterY);
            GLES20.glUniform1f(getHandle("rfradius"), this.rightFaceRadius);
            GLES20.glUniform1f(getHandle("rfscale"), this.rightFaceScale);
        }
    }

    @Override
    public BaseFilter copy() {
        LensDistortionFilter clonedFilter = new LensDistortionFilter();

        clonedFilter.setRegionsEnabled(this.regionsEnabled);
        clonedFilter.setFaceRegionsEnabled(this.faceRegionsEnabled);

        // x is always mirrored, and y is mirrored unless mirrorY is set. With mirrorY off, (0.3,
        // 0.4) becomes (0.7, 0.6); with it on, (0.3, 0.4) becomes (0.7, 0.4).
        clonedFilter.setLeftCenter(new PointF(1.0f - this.leftCenterX, mirrorY ? this.leftCenterY : 1.0f - this.leftCenterY));
        clonedFilter.setLeftRadius(this.leftRadius);
        clonedFilter.setLeftScale(this.leftScale);

        clonedFilter.setRightCenter(new PointF(1.0f -this.rightCenterX,  mirrorY ? this.rightCenterY : 1.0f - this.rightCenterY));
        clonedFilter.setRightRadius(this.rightRadius);
        clonedFilter.setRightScale(this.rightScale);

        // The copy always swaps axes and keeps aspect, whatever this filter's own settings are,
        // while mirrorY is carried over.
        clonedFilter.setSwapAxes(true);
        clonedFilter.setKeepAspect(true);
        clonedFilter.setMirrorY(this.mirrorY);

        return clonedFilter;
    }

    public void setKeepAspect(boolean keep) {
        this.keepAspect = keep;
    }
}
