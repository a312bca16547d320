/*
 * Base activity for screens that other apps launch. It asks for storage permissions from
 * onPostCreate, which runs after the subclass's onCreate, through a hook that does nothing unless
 * overridden.
 */
package com.cysavan.android.gpulumera.extern;

import android.os.Bundle;

import com.cysavan.android.gpulumera.base.StorageAwareActivity;

/**
 * Base of the screens other apps open. The storage request runs once the subclass's onCreate has
 * finished, so it can read what onCreate parsed from the intent.
 */
public class BaseExternActivity extends StorageAwareActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        requestStoragePermissions();
    }

    /**
     * Subclasses check the permissions they need and go on from onPermissionsGranted.
     */
    protected void requestStoragePermissions() {
    }
}
