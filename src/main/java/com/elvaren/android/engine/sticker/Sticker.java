/*
 * Describes a sticker's frames, placement, size and flags, and derives from its slot the GL
 * uniform names and the texture unit that the sticker filters bind it to. copy gives a renderer
 * its own position and size while keeping the same frames, and release deletes the textures of
 * every frame.
 */
package com.elvaren.android.engine.sticker;

import android.graphics.PointF;

import com.elvaren.android.engine.texture.TextureFrame;

import java.util.ArrayList;

/**
 * An animated sticker drawn by the sticker filters. Its uniforms are named after its slot, so
 * stickers in different slots never overwrite each other's values, and slot n samples texture
 * unit n + 1 (unit 0 holds the picture).
 */
public class Sticker {
    /**
     * Sets both the uniform suffix and the texture unit; for example, slot 2 uses
     * "stickerMatrix2", "stickerTexture2" and unit 3.
     */
    private final int slot;
    private final ArrayList<TextureFrame> frames;
    private final PointF position;
    private final PointF size;
    /**
     * 1 or 2 shift the sticker one way or the other when the screen is taller than 16:9; 0 keeps
     * it in place.
     */
    private final int direction;
    /**
     * A screen sticker covers the whole picture and is drawn without alpha.
     */
    private final boolean screen;

    public Sticker(int slot, ArrayList<TextureFrame> frames, PointF position, PointF size, int direction, boolean screen) {
        this.slot = slot;
        this.frames = frames;
        this.position = position;
        this.size = size;
        this.direction = direction;
        this.screen = screen;
    }

    public ArrayList<TextureFrame> getFrames() {
        return frames;
    }

    public PointF getPosition() {
        return position;
    }

    public PointF getSize() {
        return size;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isScreen() {
        return screen;
    }

    public int getTextureUnit() {
        return slot + 1;
    }

    public String getMatrixName() {
        return "stickerMatrix" + slot;
    }

    public String getSamplerName() {
        return "stickerTexture" + slot;
    }

    public String getTextureName() {
        // Returns the same string as getSamplerName; getSamplerFlagName likewise returns
        // getEnabledName.
        return getSamplerName();
    }

    public String getEnabledName() {
        return "stickerEnabled" + slot;
    }

    public String getSamplerFlagName() {
        return getEnabledName();
    }

    public String getScaleUniformName() {
        return "stickerScale" + slot;
    }

    public String getOffsetUniformName() {
        return "stickerOffset" + slot;
    }

    /**
     * Shares the frames (and their textures); position and size are copied.
     */
    public Sticker copy() {
        // Because the frames list is shared, releasing either the copy or the original deletes
        // textures that the other still uses.
        return new Sticker(slot, frames, position != null ? new PointF(position.x, position.y) : null,
                size != null ? new PointF(size.x, size.y) : null, direction, screen);
    }

    public void release() {
        // Frame textures are GL objects, so this has to run on the thread whose GL context made
        // them; a null frame list is skipped.
        if (frames != null) {
            for (TextureFrame frame : frames) {
                frame.release();
            }
        }
    }
}
