/*
 * Runs the vertical pass of a skin-aware blur, uploading the height texel offset, the skin flag
 * and the distance normalization factor after the base uniforms. Only the height offset is stored;
 * the width arguments are dropped, and duplicate passes 0 in their place.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SkinBlurHeightFilter extends BaseFilter
{
    public static String vertexShader = "";
    public static String fragmentShader = "";
    private float texelHeightOffset;
    private float normalizationFactor = 2.135f;
    private float isSkin = 0.0f;

    @Override
    public Object clone() {
        return duplicate();
    }

    /**
     * With this constructor, isSkin stays at 0.
     */
    public SkinBlurHeightFilter(float texelWidthOffset, float texelHeightOffset, float normalizationFactor)
    {
        super(vertexShader, fragmentShader);
        this.texelHeightOffset = texelHeightOffset;
        this.normalizationFactor = normalizationFactor;
        this.name = SkinBlurHeightFilter.class.getSimpleName();
    }

    public SkinBlurHeightFilter(boolean isSkin, float texelWidthOffset, float texelHeightOffset, float normalizationFactor)
    {
        super(vertexShader, fragmentShader);
        this.texelHeightOffset = texelHeightOffset;
        // The flag is kept as a float for the shader; duplicate turns it back into a boolean by
        // comparing it with 1.0.
        this.isSkin = isSkin ? 1.0f : 0.0f;
        this.normalizationFactor = normalizationFactor;
        this.name = SkinBlurHeightFilter.class.getSimpleName();
    }

    @Override
    protected void applyUniforms()
    {

        super.applyUniforms();
        GLES20.glUniform1f(getHandle("isSkin"), this.isSkin);
        GLES20.glUniform1f(getHandle("texelHeightOffset"), this.texelHeightOffset);
        GLES20.glUniform1f(getHandle("distanceNormalizationFactor"), this.normalizationFactor);
    }

    /**
     * Replaces the base setViewSize without calling it, so no view size is forwarded from here.
     */
    @Override
    public void setViewSize(int width, int height) {

        if (sideways) return;
    }

    public SkinBlurHeightFilter duplicate() {
        return new SkinBlurHeightFilter(this.isSkin == 1.0, 0.0f, this.texelHeightOffset, this.normalizationFactor);
    }

    @Override
    public BaseFilter copy() {
        return duplicate();
    }
}
