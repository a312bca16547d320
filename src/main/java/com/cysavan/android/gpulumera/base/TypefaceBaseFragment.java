/*
 * Gives every fragment built on it two shared behaviours. After the view hierarchy exists, one
 * recursive pass gives text views still in the default typeface the font from Fonts.filterFont.
 * Plain and ripple clicks both pass through onClick and reach the onViewClicked hook only while
 * controlsEnabled is true. viewCreated marks the span between onViewCreated and onDestroyView, so
 * subclasses can tell whether their views are live.
 */
package com.cysavan.android.gpulumera.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.filter.Fonts;
import com.elvaren.base.fragment.BaseFragment;
import com.elvaren.base.ui.OnClickRippleListener;

/**
 * Base of the app's fragments. Text views still in the default typeface get the app font once the
 * view is created, and clicks (plain or ripple) arrive in onViewClicked while controls are enabled.
 */
public abstract class TypefaceBaseFragment extends BaseFragment implements View.OnClickListener, OnClickRippleListener {

    /** True from the end of onViewCreated until the view is destroyed. */
    protected boolean viewCreated = false;
    protected boolean hasSaved = false;
    /**
     * Starts true, so clicks work until something disables the controls.
     */
    private boolean controlsEnabled = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyTypeface(view);
        // Set only after the typeface pass, so a subclass that sees true also sees the font
        // applied.
        viewCreated = true;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass teardown runs, not after it.
        viewCreated = false;
        super.onDestroyView();
    }

    private void applyTypeface(View view) {
        // With no font loaded, every view keeps the typeface it has.
        if (Fonts.filterFont == null) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Typeface current = text.getTypeface();
            // Only a null typeface or one equal to Typeface.DEFAULT is replaced, so a view given
            // another typeface in its layout or code keeps it.
            if (current == null || current.equals(Typeface.DEFAULT)) {
                text.setTypeface(Fonts.filterFont);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into every child at any depth; views that are neither text views nor groups
            // are left alone.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i));
            }
        }
    }

    /**
     * While false, clicks on this fragment's views are ignored.
     */
    public void setControlsEnabled(boolean enabled) {
        this.controlsEnabled = enabled;
    }

    /**
     * Called when the fragment comes back: controls that an interrupted animation left disabled
     * take input again.
     */
    protected void refreshState() {
        setControlsEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Clicks made while controls are disabled are dropped, not queued.
        if (controlsEnabled) {
            onViewClicked(v);
        }
    }

    @Override
    public void onClickRipple(View v) {
        // Ripple clicks pass through the same enabled check as plain clicks.
        onClick(v);
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onViewClicked(View v) {
    }

    /**
     * Frees what the fragment holds; subclasses add theirs.
     */
    public void release() {
    }

    /**
     * Clears the selection or other transient state; subclasses add theirs.
     */
    public void onClearState() {
    }

    /**
     * Takes the fragment off the screen. Subclasses animate first, then call this.
     */
    public void animateOut() {
        close();
    }
}
