/*
 * Callback interface through which a BottomSheetLayout reports that its sheet was dismissed.
 */
package com.elvaren.base.ui.bottomsheet;

public interface OnSheetDismissedListener {
    /**
     * The sheet has closed and its view is gone from the layout.
     */
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
