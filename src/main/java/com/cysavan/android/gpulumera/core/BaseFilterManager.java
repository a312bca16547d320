/*
 * Narrow contract over a filter manager: callers read the current filter and set one
 * FilterChangeListener, which a manager such as CameraFilterManager calls with the filter after
 * each selection.
 */
package com.cysavan.android.gpulumera.core;

import com.elvaren.android.filter.model.FilterVo;

/**
 * What the camera screens ask of a filter manager: the filter in use, and a word when it changes.
 */
public interface BaseFilterManager {

    FilterVo getCurrentFilter();

    void setListener(FilterChangeListener listener);

    /**
     * Every method does nothing unless overridden, so a listener overrides only what it needs.
     */
    interface FilterChangeListener {
        default void onFilterChanged(FilterVo filter) {
        }
    }
}
