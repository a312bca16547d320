/*
 * Specialises ConsentFragment: newInstance hands in the agree-button listener, initContent adds
 * nothing, and the title comes from the gdpr_title string.
 */
package com.cysavan.android.gpulumera.camera;

import android.view.View;

import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.consent.ConsentFragment;

/**
 * The EEA consent notice over the camera screen; its agree button goes to the given listener.
 */
public class GdprFragment extends ConsentFragment {

    public static GdprFragment newInstance(View.OnClickListener agreeListener) {
        GdprFragment fragment = new GdprFragment();
        fragment.setAgreeListener(agreeListener);
        return fragment;
    }

    @Override
    protected void initContent() {
    }

    @Override
    protected String getTitle() {
        return getString(R.string.gdpr_title);
    }
}
