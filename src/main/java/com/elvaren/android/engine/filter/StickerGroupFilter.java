/*
 * Composites a list of stickers over the frame in one quad draw, using a single shader program
 * shared by all of them. Callers build the filter with a sticker list, then set size, rotation,
 * flips, orientation and frame index; prepare loads every sticker frame, and recycle releases the
 * stickers. Each draw turns these settings into per-sticker scale, offset, texture and sampler
 * uniforms plus shared rotation uniforms, then draws a four-vertex triangle strip. The draw-time
 * state lives in fields that the setters and draw share.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

import com.elvaren.android.engine.texture.TextureFrame;
import com.elvaren.android.engine.sticker.Sticker;

import java.util.ArrayList;

/**
 * The no-argument constructor leaves stickers null, but draw, prepare, recycle and copy all
 * iterate it, so the list constructor must be used before any of them.
 */
public class StickerGroupFilter extends BaseFilter {
    private int width;
    private int height;
    private float rotation = 0;
    private ArrayList<Sticker> stickers;
    private boolean flipX = false;

    private boolean flipY = false;
    private int frameIndex;
    private boolean rotated = false;

    private int orientation = 0;

    private boolean fourByThree = false;

    @Override
    public Object clone() {
        return copy();
    }

    public StickerGroupFilter() {
        super(vertexShader, fragmentShader);
    }

    public StickerGroupFilter(ArrayList<Sticker> stickers) {
        super(vertexShader, fragmentShader);
        this.stickers = stickers;
    }

    @Override
    public void draw() {
        super.draw();
        // Locals start as the set size and are swapped to height by width when the quad is laid
        // out sideways, without touching the stored size.
        int width = this.width;
        int height = this.height;

        if (rotated) {
            // The rotation field is only ever assigned 90 here and at the fourByThree branch, and
            // nothing in draw resets it.
            rotation = 90;
            if (orientation == 0) {
                width = this.width;
                height = this.height;
            } else if (orientation == 90) {
                width = this.height;
                height = this.width;
            } else if (orientation == 180) {
                width = this.width;
                height = this.height;
            } else if (orientation == 270) {
                width = this.height;
                height = this.width;
            }
        }

        if (fourByThree) {
            rotation = 90;
            width = this.height;
            height = this.width;
        }

        for (int i = 0; i < stickers.size(); i++) {
            Sticker sticker = stickers.get(i);
            ArrayList<TextureFrame> frames = sticker.getFrames();
            // For example, width 1080 and height 2400 at 16:9 give 2400/1920 = 1.25; that is above
            // 1, so both scales become 0.75. Height 1440 gives 0.75 for scaleX and leaves scaleY
            // at 1.
            float scaleX = height / (width * (fourByThree ? 4 / 3f : 16 / 9f)) * 1f;
            float scaleY = 1f;
            if (scaleX > 1) {
                scaleX = 1 - (scaleX - 1);
                scaleY = scaleX;
            }
            if (rotated) {
                if (flipX) {
                    scaleX = -scaleX;
                    scaleY = -scaleY;
                } else if (flipY) { //case just flipY
                    scaleY = -scaleY;
                }
            } else {
                // When unrotated, the two axes are exchanged before the uniforms are written.
                float tmp = scaleX;
                scaleX = scaleY;  //scalX is scaleY in phone
                scaleY = tmp;
            }

            // direction 1 shifts one way, 2 the other
            float stickerOffset = 0;
            if (sticker.getDirection() == 1) {
                // With width 1080 and height 2400 this gives (1920 - 2400) / 2400 / 4 = -0.05 for
                // direction 1 and +0.05 for direction 2. Any other direction keeps 0.
                stickerOffset = (width * (fourByThree ? 4 / 3f : 16 / 9f) - height) / height / 4;
            } else if (sticker.getDirection() == 2) {
                stickerOffset = -(width * (fourByThree ? 4 / 3f : 16 / 9f) - height) / height / 4;
            }

            // isScreen and stickerAlpha are single uniforms shared by all stickers. Only one draw
            // call follows the loop, so the value written for the last sticker is the one the
            // shader sees.
            GLES20.glUniform1i(uniformLocation("isScreen"), sticker.isScreen() ? 1 : 0);
            if (!sticker.isScreen()) {
                GLES20.glUniform1f(uniformLocation("stickerAlpha"), 1.0f);
            }

            if (fourByThree) {
                if (flipX) {
                    scaleY = 1 * scaleY * -1;
                } else {
                    scaleX = 1 * scaleX * -1;
                }
            }

            if (frames != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + sticker.getTextureUnit());
                // The modulo cycles animated stickers: frameIndex 5 over 3 frames shows frame 2. A
                // non-null list must be non-empty, since its size is the divisor.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frames.get(frameIndex % frames.size()).getTextureId());
                GLES20.glUniform1i(uniformLocation(sticker.getTextureName()), sticker.getTextureUnit());
                // Starting from scales (1, 1), the rotated branches send (-1, -1) with both flips,
                // (1, 1) with flipX only, (-1, 1) with flipY only and (-1, 1) with neither. This
                // counts the negations already applied above.
                if (rotated) {
                    if (flipX) {
                        if (flipY) {
                            GLES20.glUniform2f(uniformLocation(sticker.getScaleUniformName()), scaleX * 1, scaleY * 1);
                        } else {
                            GLES20.glUniform2f(uniformLocation(sticker.getScaleUniformName()), -scaleX * 1, -scaleY * 1);
                        }

                    } else if (flipY) {
                        GLES20.glUniform2f(uniformLocation(sticker.getScaleUniformName()), -scaleX * 1, -scaleY * 1);
                    } else {
                        GLES20.glUniform2f(uniformLocation(sticker.getScaleUniformName()), -scaleX * 1, scaleY);
                    }
                } else {
                    GLES20.glUniform2f(uniformLocation(sticker.getScaleUniformName()), scaleX, scaleY);
                }

                // The offset goes on x when rotated and on y otherwise, matching the axis swap
                // done for unrotated frames.
                if (rotated) {
                    GLES20.glUniform2f(uniformLocation(sticker.getOffsetUniformName()), stickerOffset, 0f);
                } else {
                    GLES20.glUniform2f(uniformLocation(sticker.getOffsetUniformName()), 0f, stickerOffset);
                }
                GLES20.glUniform1i(uniformLocation(sticker.getSamplerFlagName()), 1);
            } else {
                // The flag tells the shader whether this sticker's sampler has a bound texture.
                GLES20.glUniform1i(uniformLocation(sticker.getSamplerFlagName()), 0);
            }
        }

        //回転要
        GLES20.glUniform1f(uniformLocation("rotate"), (float) (rotation / 180 * Math.PI));

        // At rotation 90 this gives sin² = 1 and cos² - cos = 0, so rotateC is (1, 0). At rotation
        // 0 no branch matches and rotateC is not written.
        if (rotation > 0 && rotation <= 90) {
            float rotateX = (float) Math.sin(rotation / 180 * Math.PI) * (float) Math.sin(rotation / 180 * Math.PI);
            float rotateY = (float) Math.cos(rotation / 180 * Math.PI) * (float) Math.cos(rotation / 180 * Math.PI) - (float) Math.cos(rotation / 180 * Math.PI);
            GLES20.glUniform2f(uniformLocation("rotateC"), rotateX, rotateY);
        } else if (rotation > 270 && rotation <= 360) {
            float rotateX = (float) Math.sin(rotation / 180 * Math.PI) * (float) Math.sin(rotation / 180 * Math.PI);
            float rotateY = (float) Math.cos(rotation / 180 * Math.PI) * (float) Math.cos(rotation / 180 * Math.PI) - (float) Math.cos(rotation / 180 * Math.PI);
            GLES20.glUniform2f(uniformLocation("rotateC"), rotateY, rotateX);
        } else if (rotation > 90 && rotation <= 180) {
            float rotateX = (float) Math.sin(rotation / 180 * Math.PI - Math.PI/2) * (float) Math.sin(rotation / 180 * Math.PI - Math.PI/2);
            float rotateY = (float) Math.cos(rotation / 180 * Math.PI - Math.PI/2) * (float) Math.cos(rotation / 180 * Math.PI - Math.PI/2) - (float) Math.cos(rotation / 180 * Math.PI - Math.PI/2);
            GLES20.glUniform2f(uniformLocation("rotateC"), 1 - rotateY, rotateX);
        } else if (rotation > 180 && rotation <= 270) {
            float rotateX = (float) Math.sin(rotation / 180 * Math.PI - Math.PI) * (float) Math.sin(rotation / 180 * Math.PI - Math.PI);
            float rotateY = (float) Math.cos(rotation / 180 * Math.PI - Math.PI) * (float) Math.cos(rotation / 180 * Math.PI - Math.PI) - (float) Math.cos(rotation / 180 * Math.PI - Math.PI);
            GLES20.glUniform2f(uniformLocation("rotateC"), 1 - rotateX, 1 - rotateY);
        }


        // A single quad covers all stickers, so every uniform for every sticker has to be set
        // before this call.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void prepare() {
        super.prepare();
        for (int i = 0; i < stickers.size(); i++) {
            ArrayList<TextureFrame> frames = stickers.get(i).getFrames();
            // As in draw, a sticker without a frame list is skipped.
            if (frames == null) {
                continue;
            }
            // Every frame is loaded up front; draw later binds the texture ids of these same
            // frames.
            for (TextureFrame frame : frames) {
                frame.load();
            }
        }
    }

    @Override
    public void recycle() {
        // Stickers are released before the base filter's own resources.
        for (Sticker sticker : stickers) {
            sticker.release();
        }
        super.recycle();
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    @Override
    public BaseFilter copy() {
        // Each sticker is duplicated through Sticker.copy, so the new filter does not share the
        // list with this one.
        ArrayList <Sticker> stickers = new ArrayList<>();
        for (Sticker sticker : this.stickers) {
            stickers.add(sticker.copy());
        }
        StickerGroupFilter f = new StickerGroupFilter(stickers);
        // The copy keeps the rotated flag. Its size arrives only through a later setSize call.
        f.setRotated(rotated);
        // fourByThree and the rotation field are not carried over; the copy starts at their
        // defaults.
        f.setFlipX(flipX);
        f.setFlipY(flipY);
        f.setFrameIndex(frameIndex);
        f.setOrientation(orientation);
        return f;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The size is kept here as well because draw swaps width and height itself.
        this.width = width;
        this.height = height;
    }

    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Both constructors pass the current vertexShader and fragmentShader values to BaseFilter, so
     * reassigning these static fields affects only filters built afterwards.
     */
    public static String shaderPartA = "";
    public static String shaderPartB = "";
    public static String shaderPartC = "";
    public static String shaderPartD = "";
    public static String shaderPartE = "}";
    public static String vertexShader = "";


    public static String shaderPartG = "";
    public static String shaderPartH = "";
    public static String shaderPartI = "";
    public static String shaderPartJ = "";
    public static String shaderPartK = "}";
    public static String fragmentShader = "";

}
