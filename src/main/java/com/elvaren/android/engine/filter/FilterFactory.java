/*
 * Turns a filter's category and name into a RenderFilter. The caller's options are copied in
 * order, and a capture drops the preview vignette. One more pass is then appended: either a selfie
 * effect from EFFECTS or a colour lookup named by lookupTableName. A single shared instance keeps
 * the application context, taken from init or from the first create that is given a context.
 */
package com.elvaren.android.engine.filter;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

/**
 * Builds the shader of a filter from its category and name. Most filters are a colour lookup
 * table, named after the category prefix and the filter, e.g. "c_champagne" for Champagne in
 * category 0; a few selfie filters (category 1) are effects of their own.
 */
public class FilterFactory {
    private static FilterFactory instance;

    /**
     * Keys are matched exactly and case-sensitively, and several names share one type, e.g. both
     * "Sobel-W" and "Sketch" give SOBEL. A name that is missing here falls back to a lookup table.
     */
    private static final HashMap<String, RenderOptions.Type> EFFECTS = new HashMap<>();

    static {
        EFFECTS.put("Monster", RenderOptions.Type.STRETCHDISTORTION);
        EFFECTS.put("W-Cross", RenderOptions.Type.CROSSHATCH);
        EFFECTS.put("B-Cross", RenderOptions.Type.CROSSHATCH);
        EFFECTS.put("Sobel-W", RenderOptions.Type.SOBEL);
        EFFECTS.put("Sobel-B", RenderOptions.Type.SOBEL);
        EFFECTS.put("Sketch", RenderOptions.Type.SOBEL);
        EFFECTS.put("CarToon", RenderOptions.Type.CARTOON);
        EFFECTS.put("Painting", RenderOptions.Type.CARTOON);
        EFFECTS.put("Picaso", RenderOptions.Type.PICASO);
        EFFECTS.put("4-Picaso", RenderOptions.Type.PICASO);
        EFFECTS.put("Mosaic", RenderOptions.Type.PIXELLATE);
    }

    private Context context;

    public static synchronized FilterFactory getInstance() {
        if (instance == null) {
            instance = new FilterFactory();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Adds the filter's pass to the given options and returns a shader drawing them all. A capture
     * leaves out the preview vignette.
     */
    public FilterShader create(Context context, int category, String name, RenderOptions options, boolean isCapture) {
        if (context != null && this.context == null) {
            init(context);
        }
        RenderOptions result = new RenderOptions();
        // The parameter arrays are shared with the caller's options, not copied, so the pass
        // filters they hold belong to both.
        for (RenderOptions.Type type : options.getTypes()) {
            if (!(isCapture && type == RenderOptions.Type.PREVIEW_VIGNETTE)) {
                result.add(type, options.get(type));
            }
        }
        // Only category 1 looks up effects. For example, "Monster" in category 1 gives
        // STRETCHDISTORTION, while "Monster" in category 0 becomes the lookup table "c_monster".
        RenderOptions.Type effect = category == 1 ? EFFECTS.get(name) : null;
        if (effect == null) {
            // This pass is added last, so it draws after the copied passes, unless the options
            // already held LOOKUP, whose earlier place is then kept.
            result.add(RenderOptions.Type.LOOKUP, createLookup(), 1f, lookupTableName(category, name));
        } else {
            result.add(effect, createEffect(effect), 1f);
        }
        return new RenderFilter(result);
    }

    /**
     * "p_", "c_", "" and "u_" for categories 3, 0, 1 and 2, then the name in lower case with "-",
     * "." and " " turned into "_".
     */
    public static String lookupTableName(int category, String name) {
        // Example: category 2 and "Old-Film 2.0" give "u_old_film_2_0". Any category other than 0,
        // 2 or 3 gets no prefix.
        String prefix = category == 3 ? "p_" : category == 0 ? "c_" : category == 2 ? "u_" : "";
        return prefix + name.toLowerCase(Locale.US).replace("-", "_").replace(".", "_").replace(" ", "_");
    }

    private BaseFilter createEffect(RenderOptions.Type type) {
        switch (type) {
            case SOBEL:
                return createSobel();
            case CARTOON:
                return createCartoon();
            case PICASO:
                return createPicaso();
            // STRETCHDISTORTION, CROSSHATCH and PIXELLATE get a filter named after the enum
            // constant, e.g. "PIXELLATE".
            default:
                return named(type.name());
        }
    }

    public BaseFilter createLookup() {
        return named("Lookup");
    }

    public BaseFilter createSobel() {
        return named("Sobel");
    }

    public BaseFilter createCartoon() {
        return named("Cartoon");
    }

    public BaseFilter createPicaso() {
        return named("Picaso");
    }

    private static BaseFilter named(String name) {
        BaseFilter filter = new BaseFilter();
        filter.name = name;
        return filter;
    }
}
