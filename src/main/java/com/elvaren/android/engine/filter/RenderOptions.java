/*
 * An ordered map from pass type to parameters, backed by a LinkedHashMap, in which a type appears
 * at most once.
 */
package com.elvaren.android.engine.filter;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The passes a RenderFilter draws, in the order they were added, each with its parameters. Adding
 * a type again replaces its parameters but keeps its place.
 */
public class RenderOptions {

    public enum Type {
        EXPOSURE,
        PREVIEW_VIGNETTE,
        LOOKUP,
        PIXELLATE,
        CROSSHATCH,
        STRETCHDISTORTION,
        SOBEL,
        CARTOON,
        PICASO,
        CROP_SQUARE
    }

    private final LinkedHashMap<Type, Object[]> passes = new LinkedHashMap<>();

    public RenderOptions add(Type type, Object... params) {
        // Stores the varargs array itself, so passing an existing Object[] shares it with whoever
        // else holds it.
        passes.put(type, params);
        return this;
    }

    public boolean has(Type type) {
        return passes.containsKey(type);
    }

    /**
     * The parameters given for the type, or null when it was never added.
     */
    public Object[] get(Type type) {
        return passes.get(type);
    }

    public Set<Type> getTypes() {
        // Returns a live view of the keys, so adding a new type while iterating over it throws
        // ConcurrentModificationException.
        return passes.keySet();
    }
}
