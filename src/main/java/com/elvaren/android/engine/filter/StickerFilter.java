/*
 * Renders a set of stickers over the frame in one full-quad draw; each sticker has its own matrix,
 * sampler and enabled uniforms, whose names the sticker supplies. For each sticker that has
 * frames, a size and a position, applyUniforms builds a model-view-projection matrix from the
 * frame's aspect ratio and the orientation flags. It then binds the current animation frame to the
 * sticker's texture unit and enables the sticker; any other sticker is disabled. init loads the
 * frame textures, setViewSize supplies the size used when axes are swapped, and release frees each
 * sticker before the base resources.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.elvaren.android.engine.sticker.Sticker;
import com.elvaren.android.engine.texture.TextureFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class StickerFilter extends BaseFilter
{
    public static String vertexHeader = "";
    public static String vertexBody = "";
    public static String fragmentHeader = "";
    public static String fragmentBody = "";
    public static String uniformBlock = "";
    public static String blockEndA = "}";
    public static String extraHeader = "";
    public static String extraBody = "";
    public static String extraUniforms = "";
    public static String extraSampler = "";
    public static String extraMain = "";
    public static String blockEndB = blockEndA;
    private int viewWidth;
    private int viewHeight;
    private ArrayList<Sticker> stickers;
    private int frameIndex;
    private float rotation = 0;
    private boolean flipped = false;
    private boolean clockwise = false;
    private boolean mirrored = false;
    private float aspectScale = 1.0f;
    private boolean swapAxes = false;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Both constructors read vertexHeader and extraHeader at construction, so changes to these
     * static strings only affect filters built afterwards.
     */
    public StickerFilter()
    {
        super(vertexHeader, extraHeader);
    }

    public StickerFilter(ArrayList<Sticker> stickers)
    {
        super(vertexHeader, extraHeader);
        this.stickers = stickers;
    }

    @Override
    public void applyUniforms()
    {

        super.applyUniforms();

        GLES20.glUniform1f(getHandle("stickerAlpha"), 1.0f);
        // With flipped set, the rotation is turned a further 90 or 270 degrees and then wrapped:
        // 300 plus 90 clockwise gives 390, which is stored as 30.
        float finalRot = this.rotation;
        if (flipped) {
            if (clockwise) finalRot += 90;
            else finalRot += 270;
            if (finalRot > 360) {
                finalRot -= 360;
            } else if (finalRot < 0) {
                finalRot += 360;
            }
        }



        for (int i=0; i < stickers.size(); i++) {

            Sticker sticker = stickers.get(i);

            ArrayList<TextureFrame> frames = sticker.getFrames();
            PointF position = sticker.getPosition();
            PointF size = sticker.getSize();

            float mMVPMatrix[] = new float[16];
            float mProjMatrix[] = new float[16];
            float mMMatrix[] = new float[16];
            float mVMatrix[] = new float[16];

            if (frames != null && size != null && position != null) {

                float finalSizeX = size.x;
                float finalSizeY = size.y;

                if (swapAxes) {
                    finalSizeX = size.y;
                    finalSizeY = size.x;
                }

                // The frame index cycles through the animation: index 7 with 3 frames picks frame
                // 1. An empty frame list makes the modulo throw an ArithmeticException.
                TextureFrame frame = frames.get(frameIndex % frames.size());

                // Width over height as floats: a 200x100 frame gives 2.0, and with swapAxes on a
                // 1080x1920 view this becomes 2.0 times 0.5625, which is 1.125.
                float aspectRatio = frame.getWidth();
                aspectRatio /= frame.getHeight();
                // viewWidth and viewHeight come from setViewSize, which must run before a swapped
                // draw; while both are still 0, the float division gives NaN.
                if (swapAxes) aspectRatio *= (float)viewWidth/(float)viewHeight;
                float finalX;
                float finalY;

                // The sticker position becomes the model scale. Unflipped, x is stretched by the
                // aspect ratio. Flipped, the axes trade places, the aspect ratio moves to y, and
                // the signs follow mirrored and clockwise.
                if (flipped) {
                    if (mirrored) {
                        if (clockwise) {
                            finalX = -position.y;
                            finalY = -position.x * aspectRatio;
                        } else {
                            finalX = position.y;
                            finalY = -position.x * aspectRatio;
                        }
                    }
                    else if (clockwise) {
                        finalX = position.y;
                        finalY = position.x * aspectRatio;
                    }
                    else {
                        finalX = position.y;
                        finalY = -position.x * aspectRatio;
                    }
                } else {
                    finalX = position.x * aspectRatio;
                    finalY = position.y;
                }

                // Swapped axes negate x when clockwise and y otherwise.
                if (swapAxes) {
                    if (clockwise) finalX *= -1;
                    else finalY *= -1;
                }

                // The camera sits at z 5, looks at the origin and has +y up.
                Matrix.setLookAtM(mVMatrix, 0,
                        0.0f,0.0f,5.0f,
                        0.0f,0.0f,0.0f,
                        0.0f,1.0f,0.0f);
                Matrix.setIdentityM(mMMatrix,0);

                // android.opengl.Matrix applies each later call to the vertices first. So the
                // vertices are offset by the size, then scaled by the position, then rotated, and
                // moved by this translation last.
                Matrix.translateM(mMMatrix, 0, 0.1f * aspectRatio, 0.1f, 1.0f);
                Matrix.rotateM(mMMatrix, 0, finalRot, 0.0f, 0.0f, 1.0f);


                Matrix.scaleM(mMMatrix,0,finalX,finalY,1.0f);

                if (!flipped) {
                    finalSizeX = finalSizeX * aspectScale;
                }
                if (flipped) {
                    if (mirrored) {
                        if (clockwise) Matrix.translateM(mMMatrix, 0, - finalSizeX * 2.0f, - finalSizeY * 2.0f , 0.0f);
                        else Matrix.translateM(mMMatrix, 0, - finalSizeX * 2.0f, finalSizeY * 2.0f , 0.0f);
                    }
                    else {
                        if (clockwise) Matrix.translateM(mMMatrix, 0, finalSizeX * 2.0f, finalSizeY * 2.0f , 0.0f);
                        else Matrix.translateM(mMMatrix, 0, -finalSizeX * 2.0f, finalSizeY * 2.0f , 0.0f);
                    }

                } else {
                    if (swapAxes) {
                        if (clockwise) Matrix.translateM(mMMatrix, 0, finalSizeX * 2.0f, finalSizeY * 2.0f , 0.0f);
                        else Matrix.translateM(mMMatrix, 0, - finalSizeX * 2.0f, - finalSizeY * 2.0f , 0.0f);
                    } else {
                        // The offset is twice the size and comes before the scale. An unflipped
                        // size of 0.1 by 0.2 at position (0.5, 1.0) with aspect 1 therefore ends
                        // up shifted by (0.1, 0.4).
                        Matrix.translateM(mMMatrix, 0, finalSizeX * 2.0f, finalSizeY * 2.0f, 0.0f);
                    }
                }

                Matrix.frustumM(mProjMatrix, 0, -aspectRatio, aspectRatio, -1, 1, 5, 7);

                Matrix.rotateM(mProjMatrix,0, 0, 0, 0, 1);

                Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
                Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

                FloatBuffer matrixBuffer = this.toFloatBuffer(mMVPMatrix);
                matrixBuffer.position(0);

                // Each sticker has its own uniforms and texture unit, so every sticker is set up
                // before the single draw below.
                GLES20.glUniformMatrix4fv(getHandle(sticker.getMatrixName()), 1, false, matrixBuffer);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + sticker.getTextureUnit());
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frame.getTextureId());
                GLES20.glUniform1i(getHandle(sticker.getSamplerName()), sticker.getTextureUnit());
                GLES20.glUniform1i(getHandle(sticker.getEnabledName()), 1);

            } else {
                // incomplete stickers are switched off in the shader
                GLES20.glUniform1i(getHandle(sticker.getEnabledName()), 0);
            }
        }

        // applyUniforms ends by issuing the draw itself: four vertices drawn as a triangle strip
        // that covers the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);


    }

    /**
     * Adds 270 when axes are swapped. Then it either shifts by 180 when mirrored and clockwise, or
     * drops 360 when above it. For example, 180 with swapAxes gives 450 and then 90. Set the flags
     * first, since they are read here.
     */
    public void setRotation(int rot) {
        rotation = rot;

        if (swapAxes) rotation += 270;

        if (mirrored && clockwise) {
            if (rotation > 180) rotation -= 180;
            else rotation += 180;
        } else {
            if (rotation > 360) rotation -= 360;
        }

    }

    @Override
    public void init() {

        super.init();

        // Loads every frame texture after the program is built; a sticker with null frames has
        // nothing to load, and applyUniforms switches it off.
        for (int i=0; i < stickers.size(); i++) {
            ArrayList<TextureFrame> frames = stickers.get(i).getFrames();
            if (frames == null) {
                continue;
            }
            for (TextureFrame frame : frames) {
                frame.load();
            }
        }

    }

    @Override
    public void setViewSize(int width, int height) {

        super.setViewSize(width, height);

        this.viewWidth = width;
        this.viewHeight = height;

    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Each sticker is copied. setRotation runs while the new filter's flags are still false, so
     * only the above-360 wrap can apply, and the rotation is otherwise carried over as an int.
     */
    @Override
    public BaseFilter copy() {
        ArrayList<Sticker> clonedStickers = new ArrayList<Sticker>();
        for (Sticker sticker : this.stickers) {
            clonedStickers.add(sticker.copy());
        }

        StickerFilter clonedFilter = new StickerFilter(clonedStickers);
        clonedFilter.setFlipped(this.flipped);
        clonedFilter.setRotation((int) this.rotation);
        clonedFilter.setClockwise(this.clockwise);
        clonedFilter.setMirrored(this.mirrored);
        clonedFilter.setFrameIndex(this.frameIndex);
        clonedFilter.setSwapAxes(this.swapAxes);

        return clonedFilter;
    }

    @Override
    public void release() {
        for (Sticker sticker : this.stickers) {
            sticker.release();
        }

        super.release();

    }

    public void setFrameIndex(int index){
        this.frameIndex = index;
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * GL reads the matrix from a direct buffer in native byte order, at four bytes per float; the
     * position is reset so that reading starts at the first element.
     */
    private FloatBuffer toFloatBuffer(float[] a) {
        ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(a);
        fb.position(0);
        return fb;
    }

    public void setSwapAxes(boolean swapAxes) {
        this.swapAxes = swapAxes;
    }
}
