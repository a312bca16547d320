/*
 * Owns a skin-tone filter and a pair of blur filters, one horizontal and one vertical. Each getter
 * builds its filter on first request and returns that same instance until release. release frees
 * every filter that exists, including the extra filter, and nulls its field, so a getter called
 * afterwards builds a fresh filter. Intensity and skin state are kept here so that they carry over
 * into such a rebuilt main filter.
 */
package com.elvaren.android.filter.model;

import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.SkinBlurHeightFilter;
import com.elvaren.android.engine.filter.SkinBlurWidthFilter;
import com.elvaren.android.engine.filter.SkinToneFilter;

public class FilterPipeline {
    private SkinToneFilter mainFilter;

    private SkinBlurWidthFilter blurHorizontal;
    private SkinBlurHeightFilter blurVertical;

    private BaseFilter extraFilter;

    /**
     * intensity and skinEnabled are cached so that a filter created later starts with the latest
     * values. The setters also push them to a filter that already exists.
     */
    private float intensity;

    private boolean skinEnabled;

    public void initMainFilter()
    {
        mainFilter = new SkinToneFilter();
        mainFilter.setSkinEnabled(skinEnabled);
        mainFilter.setIntensity(intensity);
        mainFilter.setEnabled(true);
    }

    public void initHorizontalBlur()
    {
        // The horizontal and vertical blurs share the same third argument and differ only in which
        // of the first two arguments is nonzero; each is enabled as soon as it is built.
        blurHorizontal = new SkinBlurWidthFilter(0.003f, 0.0f, 2.135f);
        blurHorizontal.setEnabled(true);
    }

    public void initVerticalBlur()
    {
        blurVertical = new SkinBlurHeightFilter(0.0f, 0.004f, 2.135f);
        blurVertical.setEnabled(true);
    }

    /**
     * Each filter is released once and its field nulled, so a second call finds every field null
     * and does nothing.
     */
    public void release()
    {
        if (mainFilter != null)    {
            mainFilter.release();
            mainFilter = null;
        }
        if (blurHorizontal != null)    {
            blurHorizontal.release();
            blurHorizontal = null;
        }
        if (blurVertical != null)    {
            blurVertical.release();
            blurVertical = null;
        }
        if (extraFilter != null)    {
            extraFilter.release();
            extraFilter = null;
        }
    }

    public void setSkinEnabled(boolean skinEnabled) {
        this.skinEnabled = skinEnabled;
        if(mainFilter!=null)
        {
            mainFilter.setSkinEnabled(skinEnabled);
        }
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        if(mainFilter!=null)
        {
            mainFilter.setIntensity(intensity);
        }
    }

    /**
     * Calling a getter after release rebuilds the filter; for the main filter, initMainFilter then
     * applies the cached intensity and skin state.
     */
    public SkinToneFilter getMainFilter() {
        if(mainFilter==null)
        {
            initMainFilter();
        }
        return mainFilter;
    }

    public SkinBlurWidthFilter getHorizontalBlur() {
        if(blurHorizontal==null)
        {
            initHorizontalBlur();
        }
        return blurHorizontal;
    }

    public SkinBlurHeightFilter getVerticalBlur() {
        if(blurVertical==null)
        {
            initVerticalBlur();
        }
        return blurVertical;
    }
}
