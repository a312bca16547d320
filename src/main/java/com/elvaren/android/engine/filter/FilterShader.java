/*
 * Holds a filter plus optional passes in mainFilter, horizontalBlur and verticalBlur, and drives
 * their GL life cycle. init sets up every enabled pass and destroy releases every pass; both walk
 * getPasses, which subclasses override to add passes. copy builds a fresh shader through
 * newInstance, so a subclass decides how its own passes are copied, then copies the beauty passes
 * onto it.
 */
package com.elvaren.android.engine.filter;

/**
 * What a renderer draws: the main filter, optionally preceded by the beauty passes (a skin tone
 * filter with a horizontal and a vertical blur). GL objects are made by init and freed by
 * destroy, on the thread that renders.
 */
public class FilterShader {
    protected BaseFilter filter;
    protected BaseFilter mainFilter;
    protected BaseFilter verticalBlur;
    protected BaseFilter horizontalBlur;

    public FilterShader(BaseFilter filter) {
        this.filter = filter;
    }

    public void setMainFilter(BaseFilter mainFilter) {
        this.mainFilter = mainFilter;
    }

    public void setVerticalBlur(BaseFilter verticalBlur) {
        this.verticalBlur = verticalBlur;
    }

    public void setHorizontalBlur(BaseFilter horizontalBlur) {
        this.horizontalBlur = horizontalBlur;
    }

    /**
     * A copy with copies of every pass, for a renderer on another GL context, which can neither
     * share this one's programs nor free them.
     */
    public FilterShader copy() {
        FilterShader copy = newInstance();
        copy.mainFilter = copyOf(mainFilter);
        copy.verticalBlur = copyOf(verticalBlur);
        copy.horizontalBlur = copyOf(horizontalBlur);
        return copy;
    }

    protected FilterShader newInstance() {
        // The base copies only filter here; copy fills in the beauty passes afterwards.
        return new FilterShader(copyOf(filter));
    }

    protected static BaseFilter copyOf(BaseFilter source) {
        return source != null ? source.copy() : null;
    }

    public void init() {
        for (BaseFilter pass : getPasses()) {
            // Null slots are passes that were never set. Disabled passes are skipped here but are
            // still released by destroy.
            if (pass != null && pass.isEnabled()) {
                pass.init();
            }
        }
    }

    public void destroy() {
        for (BaseFilter pass : getPasses()) {
            if (pass != null) {
                pass.release();
            }
        }
    }

    /**
     * In drawing order: skin tone, horizontal blur, vertical blur, then the filter itself.
     */
    protected BaseFilter[] getPasses() {
        return new BaseFilter[]{mainFilter, horizontalBlur, verticalBlur, filter};
    }
}
