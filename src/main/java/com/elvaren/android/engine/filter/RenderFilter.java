/*
 * Makes the filter stored as the first parameter of each RenderOptions entry a pass. These passes
 * draw after the beauty passes and before the shader's own blank BaseFilter, which always comes
 * last. init, destroy and copy reach these filters through getPasses and newInstance.
 */
package com.elvaren.android.engine.filter;

import java.util.ArrayList;

/**
 * A shader built from render options: one pass for each option that carries a filter, in the
 * order the options were added.
 */
public class RenderFilter extends FilterShader {
    private final RenderOptions options;

    public RenderFilter(RenderOptions options) {
        super(new BaseFilter());
        this.options = options;
    }

    public RenderOptions getOptions() {
        return options;
    }

    /**
     * The copy gets its own options holding copies of the pass filters.
     */
    @Override
    protected FilterShader newInstance() {
        RenderOptions copied = new RenderOptions();
        for (RenderOptions.Type type : options.getTypes()) {
            // The array is cloned because add keeps the array it is given; replacing params[0] in
            // place would swap the filter in the original options too.
            Object[] params = options.get(type).clone();
            if (params.length > 0 && params[0] instanceof BaseFilter) {
                params[0] = ((BaseFilter) params[0]).copy();
            }
            copied.add(type, params);
        }
        return new RenderFilter(copied);
    }

    @Override
    protected BaseFilter[] getPasses() {
        BaseFilter[] beauty = super.getPasses();
        ArrayList<BaseFilter> passes = new ArrayList<>();
        // Stops before the last entry, the base filter, so that it can be appended after the
        // option passes.
        for (int i = 0; i < beauty.length - 1; i++) {
            passes.add(beauty[i]);
        }
        for (RenderOptions.Type type : options.getTypes()) {
            Object[] params = options.get(type);
            if (params != null && params.length > 0 && params[0] instanceof BaseFilter) {
                passes.add((BaseFilter) params[0]);
            }
        }
        passes.add(filter);
        return passes.toArray(new BaseFilter[0]);
    }
}
