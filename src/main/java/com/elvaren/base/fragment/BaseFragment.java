/*
 * Removes the fragment in its own transaction, and does nothing when there is no fragment manager.
 */
package com.elvaren.base.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A fragment that can take itself off the screen.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Removes this fragment from its manager.
     */
    public void close() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            // Allowing state loss lets close run after the activity has saved its state, where
            // commit would throw.
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
