/*
 * Applies a skin-tone adjustment that reads a second texture on unit 1, using a skin flag, a power
 * and an intensity. All three values go to the shader inside bindSecondTexture, just before the
 * texture is bound, rather than in applyUniforms. duplicate rebuilds the filter from the stored
 * values.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SkinToneFilter extends BaseFilter
{

    public static String fragmentShader = "";
    /**
     * skinEnabled answers isSkinEnabled, while skinFlag is the value the shader receives; only
     * setSkinEnabled keeps the two in step.
     */
    private int skinEnabled = 1;
    private float skinPower = 0.88f;
    private float skinFlag = 0.0f;
    private float intensity = 1.0f;

    @Override
    public Object clone() {
        return duplicate();
    }

    /**
     * Uses the field defaults: power 0.88, intensity 1.0, skinEnabled 1 and skinFlag 0.
     */
    public SkinToneFilter()
    {
        super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 vTextureCoord;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = aPosition;\n    vTextureCoord = aTextureCoord.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}", fragmentShader);
        name = SkinToneFilter.class.getSimpleName();
    }

    /**
     * enabled and isSkin are stored separately, so passing enabled 1 with isSkin false gives
     * isSkinEnabled true and a shader flag of 0.
     */
    public SkinToneFilter( int enabled, boolean isSkin, float power, float intensity)
    {
        super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 vTextureCoord;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = aPosition;\n    vTextureCoord = aTextureCoord.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}", fragmentShader);
        this.skinEnabled = enabled;
        this.skinFlag = isSkin ? 1.0f : 0.0f;
        this.skinPower = power;
        this.intensity = intensity;
        this.name = SkinToneFilter.class.getSimpleName();
    }

    @Override
    protected void bindSecondTexture(int textureId) {
        // The sampler uniform gets unit 1, not the texture id.
        GLES20.glUniform1f(this.getHandle("isSkin"), this.skinFlag);
        GLES20.glUniform1f(this.getHandle("skinPower"), this.skinPower);
        GLES20.glUniform1f(this.getHandle("intensity"), this.intensity);
        // After this call, unit 1 remains the active texture unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(this.getHandle("inputImageTexture2"), 1);
    }

    public void setSkinEnabled(boolean enabled) {
        skinEnabled = (enabled ? 1 : 0);
        skinFlag = (enabled ? 1.0f : 0.0f);
    }

    public void setIntensity( float intensity ) {
        this.intensity = intensity;
    }

    public boolean isSkinEnabled() {
        return skinEnabled == 1;
    }

    public SkinToneFilter duplicate() {
        // The float flag is turned back into a boolean by comparing it with 1.0.
        return new SkinToneFilter(this.skinEnabled, this.skinFlag == 1.0, this.skinPower, this.intensity);
    }

    @Override
    public BaseFilter copy() {
        return duplicate();
    }
}
