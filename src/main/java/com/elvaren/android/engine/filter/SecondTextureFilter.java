/*
 * Blends the main image with a second texture whose coordinates come from their own vertex
 * attribute. bindSecondTexture puts that texture on unit 1, and the filter has no per-instance
 * state, so a copy is just a new filter.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SecondTextureFilter extends BaseFilter
{

    public static String fragmentShader = "";

    @Override
    public Object clone() {
        return duplicate();
    }

    public SecondTextureFilter()
    {
        super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 vTextureCoord;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = aPosition;\n    vTextureCoord = aTextureCoord.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}", fragmentShader);
        name = SecondTextureFilter.class.getSimpleName();
    }

    @Override
    protected void bindSecondTexture(int textureId) {
        // The sampler uniform gets unit 1, not the texture id.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
        // Unit 1 stays the active unit after this call, so later texture binds without a
        // glActiveTexture go to unit 1.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(this.getHandle("inputImageTexture2"), 1);
    }

    public SecondTextureFilter duplicate() {
        return new SecondTextureFilter();
    }

    @Override
    public BaseFilter copy() {
        return duplicate();
    }
}
