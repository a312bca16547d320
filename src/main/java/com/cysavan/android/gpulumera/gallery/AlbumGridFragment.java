/*
 * Provides a RecyclerGridFragment subclass with a static factory and no behaviour of its own.
 */
package com.cysavan.android.gpulumera.gallery;

public class AlbumGridFragment extends RecyclerGridFragment {
    public AlbumGridFragment() {
        super();
    }

    public static AlbumGridFragment newInstance(){
        return new AlbumGridFragment();
    }
}
