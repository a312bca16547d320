/*
 * Holds the two texel offsets and the distance normalization factor for a bilateral blur pass. It
 * uploads them as shader uniforms after the base uniforms, and copies are rebuilt from the same
 * three values.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class BilateralBlurFilter extends BaseFilter
{
    public static String vertexShader = "";
    public static String fragmentShader = "";
    private float texelWidthOffset;
    private float texelHeightOffset;
    private float normalizationFactor = 2.135f;

    @Override
    public Object clone() {
        return duplicate();
    }

    /**
     * The static shader sources are read at this point, so changing them only affects filters
     * built afterwards.
     */
    public BilateralBlurFilter(float texelWidthOffset, float texelHeightOffset, float normalizationFactor)
    {
        super(vertexShader, fragmentShader);

        this.texelWidthOffset = texelWidthOffset;
        this.texelHeightOffset = texelHeightOffset;
        this.normalizationFactor = normalizationFactor;
        this.name = BilateralBlurFilter.class.getSimpleName();
    }

    @Override
    protected void applyUniforms()
    {

        super.applyUniforms();

        GLES20.glUniform1f(getHandle("texelWidthOffset"), this.texelWidthOffset);
        GLES20.glUniform1f(getHandle("texelHeightOffset"), this.texelHeightOffset);
        GLES20.glUniform1f(getHandle("distanceNormalizationFactor"), this.normalizationFactor);

    }

    /**
     * Replaces the base setViewSize without calling it, so a view size never reaches the base
     * class through this filter.
     */
    @Override
    public void setViewSize(int width, int height) {

        if (sideways) return;
    }

    public BilateralBlurFilter duplicate() {
        return new BilateralBlurFilter(this.texelWidthOffset, this.texelHeightOffset, this.normalizationFactor);
    }

    @Override
    public BaseFilter copy() {
        return duplicate();
    }
}
