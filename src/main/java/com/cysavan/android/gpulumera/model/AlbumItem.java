/*
 * Plain holder for one album folder's id, name and item count, filled through its constructor. The
 * fields stay public and can be changed after construction.
 */
package com.cysavan.android.gpulumera.model;

/**
 * One folder of the album: its name and how many items it holds. id is its position in the
 * folder list.
 */
public class AlbumItem {
    public int id;
    public String name;
    public int count;

    public AlbumItem(int id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }
}
