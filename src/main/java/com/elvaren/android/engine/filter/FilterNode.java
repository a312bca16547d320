/*
 * Holds one filter with its option type and an intensity that starts at 100, and writes them into
 * RenderOptions as a pass whose strength is the intensity divided by 100.
 */
package com.elvaren.android.engine.filter;

/**
 * One adjustable pass: the filter that draws it, the option it feeds and its intensity in
 * percent (0 to 100).
 */
public class FilterNode {
    private final BaseFilter filter;
    private final RenderOptions.Type type;
    private int intensity = 100;

    public FilterNode(BaseFilter filter) {
        this(filter, null);
    }

    public FilterNode(BaseFilter filter, RenderOptions.Type type) {
        this.filter = filter;
        this.type = type;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    /**
     * Adds the pass to the options under the given type (the node's own type when null), with
     * the filter and the intensity as a fraction, e.g. 40 gives 0.4.
     */
    public void apply(RenderOptions options, RenderOptions.Type as) {
        // A given type overrides the node's type only for this call; the node keeps its own.
        options.add(as != null ? as : type, filter, intensity / 100f);
    }
}
