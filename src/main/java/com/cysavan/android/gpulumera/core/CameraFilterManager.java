/*
 * Specialises the shared BeautyFilterManager singleton. initialize swaps the shared instance for
 * this subclass, and the setters flip switches held by the superclass. Every shader built goes
 * through cropped, which adds CROP_SQUARE in square mode. notifyFilterSelected also tells the
 * single BaseFilterManager listener. finishInitialization releases the actions queued by
 * runWhenLoaded.
 */
package com.cysavan.android.gpulumera.core;

import android.content.Context;

import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.filter.RenderOptions;
import com.elvaren.android.filter.manager.BeautyFilterManager;
import com.elvaren.android.filter.model.FilterVo;

import java.util.ArrayList;

/**
 * The filter catalogue of the camera and the editor: the shared BeautyFilterManager with the
 * switches those screens set.
 */
public class CameraFilterManager extends BeautyFilterManager implements BaseFilterManager {

    // No field initializers: the superclass constructor already runs overridden methods.
    private boolean squareEnabled;
    private FilterChangeListener listener;
    private boolean loaded;
    private ArrayList<Runnable> loadActions;

    protected CameraFilterManager(Context context) {
        super(context);
    }

    /**
     * Makes the shared manager a CameraFilterManager on first use and returns it.
     */
    public static CameraFilterManager initialize(Context context) {
        synchronized (instanceLock) {
            // A null shared instance, or one of another class, is replaced by a new
            // CameraFilterManager; later calls return that same object.
            if (!(instance instanceof CameraFilterManager)) {
                instance = new CameraFilterManager(context);
            }
            return (CameraFilterManager) instance;
        }
    }

    /**
     * A square picture gets its filters cropped to the centre square.
     */
    public void setSquareEnabled(boolean enabled) {
        squareEnabled = enabled;
    }

    /**
     * Whether the beauty passes (skin tone and blur) are put in front of each filter.
     */
    public void setUseSettings(boolean enabled) {
        useSettings = enabled;
    }

    /**
     * Shows the preview vignette on filters while they are being picked.
     */
    public void setPreviewEnabled(boolean enabled) {
        // 0 turns the vignette on and -1 turns it off.
        vignetteMode = enabled ? 0 : -1;
    }

    /**
     * Makes the category with this key current: 0 is the filter list, -2 the favourites.
     */
    public void selectCategory(int category) {
        selectBucket(category);
    }

    /**
     * The first filter with this id, favourites left out; null when there is none.
     */
    public FilterVo findItem(String id) {
        // false leaves the favourites out of the search.
        return findItemAnywhere(id, false);
    }

    @Override
    public FilterVo getCurrentFilter() {
        return getCurrentItem();
    }

    @Override
    public void setListener(FilterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyFilterSelected(FilterShader dst, FilterVo vo, boolean takePhoto) {
        // The superclass notifies its own listeners first, and this single listener hears after
        // them.
        super.notifyFilterSelected(dst, vo, takePhoto);
        if (listener != null) {
            listener.onFilterChanged(vo);
        }
    }

    @Override
    protected FilterShader createFilter(RenderOptions options, FilterVo vo, boolean isCapture) {
        return super.createFilter(cropped(options), vo, isCapture);
    }

    @Override
    protected FilterShader createPreviewFilter(RenderOptions options, FilterVo vo, boolean isCapture) {
        return super.createPreviewFilter(cropped(options), vo, isCapture);
    }

    private RenderOptions cropped(RenderOptions options) {
        // Adds CROP_SQUARE only in square mode; otherwise the options pass through unchanged.
        return squareEnabled ? options.add(RenderOptions.Type.CROP_SQUARE) : options;
    }

    /**
     * Runs once the filters are loaded and the saved choices restored; at once when they are.
     */
    public void runWhenLoaded(Runnable action) {
        // Once loaded, the action runs at once on the caller's thread.
        if (loaded) {
            action.run();
            return;
        }
        // The list is created on first use rather than by a field initializer.
        if (loadActions == null) {
            loadActions = new ArrayList<>();
        }
        loadActions.add(action);
    }

    @Override
    protected void finishInitialization() {
        super.finishInitialization();
        // Set before the queue runs, so an action that calls runWhenLoaded runs at once instead of
        // joining a list that is no longer drained.
        loaded = true;
        if (loadActions != null) {
            // The list is detached before running, so each queued action runs exactly once.
            ArrayList<Runnable> actions = loadActions;
            loadActions = null;
            for (Runnable action : actions) {
                action.run();
            }
        }
    }
}
