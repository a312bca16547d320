/*
 * show() stores the sheet layout's id and adds the fragment with that id as its tag. onStart later
 * finds the layout in the activity and hands it the fragment's view. dismiss() either animates the
 * sheet out or removes the fragment directly, and onSheetDismissed does the removal only once.
 */
package com.elvaren.base.ui.bottomsheet;

import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * A fragment whose view is shown as the sheet of the activity's BottomSheetLayout. The fragment
 * is added without a container; once started, its view goes into the sheet.
 */
public class BaseBottomSheetFragment extends Fragment {
    private int bottomSheetLayoutId;
    private BottomSheetLayout bottomSheetLayout;
    /**
     * Guards against a second remove transaction; show resets it, so the fragment can be shown
     * again.
     */
    private boolean removed = false;

    /**
     * Adds the fragment through the transaction and commits it. Its view opens in the
     * BottomSheetLayout with the given id.
     */
    public int show(FragmentTransaction transaction, @IdRes int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        removed = false;
        transaction.add(this, String.valueOf(bottomSheetLayoutId));
        // Returns the commit's identifier. The fragment is attached later, so the sheet opens at
        // onStart, not here.
        return transaction.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        BottomSheetLayout layout = getBottomSheetLayout();
        // The identity check keeps a restart from reopening a sheet that already shows this view.
        // Without a view from onCreateView nothing opens.
        if (layout != null && getView() != null && layout.getSheetView() != getView()) {
            layout.showWithSheetView(getView());
        }
    }

    /**
     * Closes the sheet; the fragment goes once the sheet is gone. Without an open sheet, the
     * fragment is removed at once.
     */
    public void dismiss() {
        BottomSheetLayout layout = getBottomSheetLayout();
        // In this branch, removal waits for a call to onSheetDismissed.
        if (layout != null && getView() != null && layout.getSheetView() == getView() && layout.isSheetShowing()) {
            layout.dismissSheet();
        } else {
            onSheetDismissed();
        }
    }

    public void dismissSheet() {
        // Closes whatever sheet the layout shows, whether or not it is this fragment's view.
        BottomSheetLayout layout = getBottomSheetLayout();
        if (layout != null) {
            layout.dismissSheet();
        }
    }

    /**
     * The sheet has closed: removes the fragment. Calls after the first do nothing.
     */
    public void onSheetDismissed() {
        if (removed) return;
        removed = true;
        if (isAdded() && getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private BottomSheetLayout getBottomSheetLayout() {
        // Found on first use once an activity is attached, then reused.
        if (bottomSheetLayout == null && getActivity() != null) {
            bottomSheetLayout = (BottomSheetLayout) getActivity().findViewById(bottomSheetLayoutId);
        }
        return bottomSheetLayout;
    }
}
