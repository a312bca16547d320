/*
 * Implemented by BaseDialog, which forwards each ripple click to its onClick.
 */
package com.elvaren.base.ui;

import android.view.View;

/**
 * Receives the click of a ripple view once its press is released.
 */
public interface OnClickRippleListener {
    void onClickRipple(View v);
}
