/*
 * Runs the horizontal pass of a skin-aware blur, uploading the width texel offset, the skin flag
 * and the distance normalization factor after the base uniforms. Only the width offset is kept;
 * the height arguments are ignored, and duplicate passes 0 in that slot.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SkinBlurWidthFilter extends BaseFilter
{
    public static String vertexShader = "";
    public static String fragmentShader = "";
    private float texelWidthOffset;
    private float normalizationFactor = 2.135f;
    private float isSkin = 0.0f;

    @Override
    public Object clone() {
        return duplicate();
    }

    /**
     * With this constructor, isSkin keeps its 0 default.
     */
    public SkinBlurWidthFilter(float texelWidthOffset, float texelHeightOffset, float normalizationFactor)
    {
        super(vertexShader, fragmentShader);
        this.texelWidthOffset = texelWidthOffset;
        this.normalizationFactor = normalizationFactor;
        this.name = SkinBlurWidthFilter.class.getSimpleName();
    }

    public SkinBlurWidthFilter(boolean isSkin, float texelWidthOffset, float texelHeightOffset, float normalizationFactor)
        {
        super(vertexShader, fragmentShader);
        this.texelWidthOffset = texelWidthOffset;
        // Stored as 1.0 or 0.0 for the shader's float uniform; duplicate recovers the boolean by
        // comparing it with 1.0.
        this.isSkin = isSkin ? 1.0f : 0.0f;
        this.normalizationFactor = normalizationFactor;
        this.name = SkinBlurWidthFilter.class.getSimpleName();
    }



    @Override
    protected void applyUniforms()
    {
        super.applyUniforms();

        GLES20.glUniform1f(getHandle("isSkin"), this.isSkin);
        GLES20.glUniform1f(getHandle("texelWidthOffset"), this.texelWidthOffset);
        GLES20.glUniform1f(getHandle("distanceNormalizationFactor"), this.normalizationFactor);
    }

    /**
     * Does not call the base setViewSize, so nothing about the view size is forwarded.
     */
    @Override
    public void setViewSize(int width, int height) {

        if (sideways) return;
    }

    public SkinBlurWidthFilter duplicate() {
        return new SkinBlurWidthFilter(this.isSkin == 1.0, this.texelWidthOffset, 0.0f, this.normalizationFactor);
    }

    @Override
    public BaseFilter copy() {
        return duplicate();
    }
}
