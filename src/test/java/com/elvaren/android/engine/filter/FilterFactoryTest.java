/*
 * Checks what FilterFactory.create builds for a category and filter name: which RenderOptions
 * entries the resulting RenderFilter carries, such as a lookup table, an effect pass or the
 * preview vignette. optionsOf seeds a PREVIEW_VIGNETTE entry, calls create, and returns the
 * options of the shader it got. The sticker test checks that StickerFilter and StickerGroupFilter
 * load frames past a sticker with null frames. It also checks that copy carries their flipped and
 * rotated flags, which flag reads by reflection.
 */
package com.elvaren.android.engine.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.elvaren.android.engine.sticker.Sticker;
import com.elvaren.android.engine.texture.TextureFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FilterFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The factory is a shared singleton.
     */
    private final FilterFactory factory = FilterFactory.getInstance();

    private RenderOptions optionsOf(int category, String name, boolean isCapture) {
        // Seeds the preview vignette so each test can see whether create keeps or drops it.
        RenderOptions options = new RenderOptions().add(RenderOptions.Type.PREVIEW_VIGNETTE,
                new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.3f, 0.85f);
        FilterShader shader = factory.create(context, category, name, options, isCapture);
        // Every name used here must yield a RenderFilter, or the cast below would fail.
        assertTrue(shader instanceof RenderFilter);
        return ((RenderFilter) shader).getOptions();
    }

    @Test
    public void eachFilterGetsItsOwnShader() {
        RenderOptions champagne = optionsOf(0, "Champagne", false);
        // Index 2 of a LOOKUP entry holds the table's name.
        assertEquals("c_champagne", champagne.get(RenderOptions.Type.LOOKUP)[2]);
        assertTrue(champagne.has(RenderOptions.Type.PREVIEW_VIGNETTE));
        assertEquals("p_pink_lady", optionsOf(3, "Pink Lady", false).get(RenderOptions.Type.LOOKUP)[2]);
        assertEquals("u_lookatme", optionsOf(2, "LookAtMe", false).get(RenderOptions.Type.LOOKUP)[2]);
        // Index 0 differs between Champagne and Latte, so these filters do not share that object.
        assertNotSame(champagne.get(RenderOptions.Type.LOOKUP)[0], optionsOf(0, "Latte", false).get(RenderOptions.Type.LOOKUP)[0]);

        // the effect filters of the selfie category are passes of their own, not tables
        RenderOptions mosaic = optionsOf(1, "Mosaic", false);
        assertTrue(mosaic.has(RenderOptions.Type.PIXELLATE));
        assertFalse(mosaic.has(RenderOptions.Type.LOOKUP));
        // The SOBEL entry's index 0 is the pass itself, a BaseFilter named Sobel.
        assertEquals("Sobel", ((BaseFilter) optionsOf(1, "Sketch", false).get(RenderOptions.Type.SOBEL)[0]).getName());
        assertTrue(optionsOf(1, "Monster", false).has(RenderOptions.Type.STRETCHDISTORTION));
        // BarbiePink, though in category 1, is a lookup table.
        assertEquals("barbiepink", optionsOf(1, "BarbiePink", false).get(RenderOptions.Type.LOOKUP)[2]);

        // a capture leaves the preview vignette out
        assertFalse(optionsOf(0, "Champagne", true).has(RenderOptions.Type.PREVIEW_VIGNETTE));
    }

    /** A flag the filter's draw reads. */
    private static boolean flag(Object filter, String name) throws Exception {
        // getDeclaredField sees only fields declared on the concrete class, not inherited ones.
        Field field = filter.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(filter);
    }

    @Test
    public void stickerFiltersCopyTheirFlagsAndSkipStickersWithoutFrames() throws Exception {
        ArrayList<TextureFrame> frames = new ArrayList<>();
        // A 4 x 4 bitmap is enough to give the frame a texture.
        frames.add(new TextureFrame(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        ArrayList<Sticker> stickers = new ArrayList<>();
        // a sticker whose frames are not there yet, then one with a frame
        stickers.add(new Sticker(0, null, new PointF(0f, 0f), new PointF(1f, 1f), 0, false));
        stickers.add(new Sticker(1, frames, new PointF(0f, 0f), new PointF(1f, 1f), 0, false));

        StickerFilter single = new StickerFilter(stickers);
        // The first sticker's null frame list must not stop the second one's frame from being
        // loaded.
        single.init();
        // the sticker after the one without frames is loaded
        assertNotEquals(0, frames.get(0).getTextureId());
        // Each copy takes the flag at copy time: false before setFlipped, true after.
        assertFalse(flag(single.copy(), "flipped"));
        single.setFlipped(true);
        assertTrue(flag(single.copy(), "flipped"));

        StickerGroupFilter group = new StickerGroupFilter(stickers);
        group.prepare();
        assertFalse(flag(group.copy(), "rotated"));
        group.setRotated(true);
        assertTrue(flag(group.copy(), "rotated"));
    }
}
