/*
 * Album activity that marks GET_CONTENT and PICK intents with an extra before the base class's
 * onCreate runs. It adds paging and folder selection on top of AlbumBaseActivity's loader, item
 * list and grid fragment.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.Intent;
import android.os.Bundle;

import com.cysavan.android.gpulumera.core.MediaLoader;

/**
 * The album screen. Opened by another app to get or pick an image, it runs in pick mode.
 */
public class ActivityAlbum extends AlbumBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null && (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) || Intent.ACTION_PICK.equals(intent.getAction()))) {
            // Put on the intent before super.onCreate, so the flag is already there when the base
            // class's onCreate runs.
            intent.putExtra("isImageGetIntent", true);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Endless scroll: appends the next page of the current folder to the grid.
     */
    public void loadMore() {
        // With no loader or no items there is nothing to page, so the call returns silently.
        if (albumLoader == null || albumItems == null) return;
        // Each call replaces the loader's listener. When loading ends, the grid receives the whole
        // albumItems list again.
        albumLoader.setListener(new MediaLoader.OnLoadListener() {
            @Override
            public void onLoaded() {
                if (gridFragment != null && albumItems != null) gridFragment.setItems(albumItems);
            }
        }).loadMore();
    }

    public void selectFolder(int id, String name) {
        setFolder(id, name);
    }
}
