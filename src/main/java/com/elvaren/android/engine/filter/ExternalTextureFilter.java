/*
 * Draws a texture onto a quad using position and texture matrices supplied by the caller; the
 * texture can be a regular 2D one or an external OES one. The constructor picks the fragment
 * shader from the texture target and keeps the same target for binding, so the shader and the bind
 * always agree. drawTexture sets the uniforms and reads interleaved vertex data from the base
 * class's vertex buffer. It then draws and unbinds the buffer and the texture.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class ExternalTextureFilter extends BaseFilter
{

    private final int textureTarget;

    public ExternalTextureFilter(int textureTarget) {
        // uCRatio scales only x, before the MVP matrix is applied, so a ratio of 0.5 narrows the
        // quad from -1..1 to -0.5..0.5.
        super("uniform mediump mat4 uMVPMatrix;\nuniform mediump mat4 uSTMatrix;\nuniform mediump float uCRatio;\nattribute mediump vec4 aPosition;\nattribute mediump vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\nvec4 scaledPos = aPosition;\nscaledPos.x = scaledPos.x * uCRatio;\ngl_Position = uMVPMatrix * scaledPos;\nvTextureCoord = (uSTMatrix * aTextureCoord).xy;\n}\n", fragmentSourceFor(textureTarget));
        this.textureTarget = textureTarget;
    }

    // external OES textures need the extension and a samplerExternalOES sampler
    private static String fragmentSourceFor(int textureTarget) {
        // The replace turns the single sampler2D declaration into samplerExternalOES; any other
        // target, such as GL_TEXTURE_2D, keeps the plain sampler.
        if (textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
            return ("#extension GL_OES_EGL_image_external : require\nvarying mediump vec2 vTextureCoord;\nuniform mediump sampler2D sTexture;\nvoid main() {\ngl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n").replace("sampler2D", "samplerExternalOES");
        return "varying mediump vec2 vTextureCoord;\nuniform mediump sampler2D sTexture;\nvoid main() {\ngl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";
    }

    public void drawTexture(int textureID, float[] mvpMatrix, float[] texMatrix, float aspectRatio) {
        useProgram();

        GLES20.glUniformMatrix4fv(this.getHandle("uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(this.getHandle("uSTMatrix"), 1, false, texMatrix, 0);
        GLES20.glUniform1f(this.getHandle("uCRatio"), aspectRatio);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVertexBuffer());
        GLES20.glEnableVertexAttribArray(this.getHandle("aPosition"));
        // Each vertex is 20 bytes, or five floats: three position floats at offset 0, then two
        // texture coordinates at offset 12.
        GLES20.glVertexAttribPointer(this.getHandle("aPosition"), 3, GLES20.GL_FLOAT, false, 20, 0);

        GLES20.glEnableVertexAttribArray(this.getHandle("aTextureCoord"));
        GLES20.glVertexAttribPointer(this.getHandle("aTextureCoord"), 2, GLES20.GL_FLOAT, false, 20, 12);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(this.textureTarget, textureID);
        GLES20.glUniform1i(this.getHandle("sTexture"), 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.getHandle("aPosition"));
        GLES20.glDisableVertexAttribArray(this.getHandle("aTextureCoord"));

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(this.textureTarget, 0);

    }
}
