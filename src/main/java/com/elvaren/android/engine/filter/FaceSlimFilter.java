/*
 * Drives a face-slimming shader from a center, a radius, a scale, a balance, a cheek value and an
 * aspect ratio. It uploads all of them on each applyUniforms call and does not run the base
 * uniforms. rotate turns the center a quarter turn in texture space. duplicate hands the copy a
 * new PointF, so rotating one filter leaves the other's center alone.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * Slims the face around one center, with a cheekValue on top of the bulge-style parameters. The
 * flip uniform is the inverse of sideways.
 */
public class FaceSlimFilter extends BaseFilter
{
    public static String fragmentShader = "";

    private float aspectRatio;
    private PointF center;
    private float radius;
    private float scale;
    private float balance = 1.0f;
    private float cheekValue;

    private boolean videoCall = false;
    private boolean apply = true;

    @Override
    public Object clone() {
        return duplicate();
    }

    /**
     * The center PointF is kept as passed rather than copied, so rotate also changes the caller's
     * object.
     */
    public FaceSlimFilter(float aspectRatio, PointF center, float radius, float scale, float balance, float cheekValue)
    {
        super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", fragmentShader);
        this.aspectRatio = aspectRatio;
        this.center = center;
        this.radius = radius;
        this.scale = scale;
        this.balance = balance;
        this.cheekValue = cheekValue;
    }

    /**
     * Everything starts at zero here, balance included, which replaces its 1.0 field default.
     */
    public FaceSlimFilter()
    {
        this(0.0f, new PointF(0.0f, 0.0f), 0, 0.0f, 0.0f, 0.0f);
    }

    @Override
    public void rotate() {
        super.rotate();

        // After the swap, y is mirrored: (0.3, 0.6) becomes (0.6, 0.7).
        float tempX = this.center.x;
        this.center.x = this.center.y;
        this.center.y = tempX;
        this.center.y = 1.0f - this.center.y ;
    }

    @Override
    protected void applyUniforms()
    {

        GLES20.glUniform1f(this.getHandle("aspectRatio"), this.aspectRatio);
        // videoCall sends the center as (y, x) instead of (x, y).
        GLES20.glUniform2f(this.getHandle("center"), this.videoCall ? this.center.y : this.center.x, this.videoCall ? this.center.x : this.center.y);
        GLES20.glUniform1f(this.getHandle("radius"), this.radius);
        GLES20.glUniform1f(this.getHandle("scale"), this.scale );
        GLES20.glUniform1f(this.getHandle("balance"), this.balance );
        GLES20.glUniform1f(this.getHandle("cheekValue"), this.cheekValue );
        // The boolean is sent as 1 or 0 because the shader receives it through an int uniform.
        GLES20.glUniform1i(this.getHandle("apply"), this.apply ? 1 : 0);
        GLES20.glUniform1i(this.getHandle("flip"), this.sideways ? 0 : 1);
        GLES20.glUniform1i(this.getHandle("videoCall"), this.videoCall ? 1 : 0);
    }

    public FaceSlimFilter duplicate() {
        return new FaceSlimFilter(this.aspectRatio, new PointF(this.center.x, this.center.y), this.radius, this.scale, this.balance, cheekValue);
    }

    @Override
    public BaseFilter copy() {
        return duplicate();
    }
}
