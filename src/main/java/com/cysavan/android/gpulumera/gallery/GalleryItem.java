/*
 * Album grid cell for one media row. FlexibleAdapter calls createViewHolder to inflate a square
 * cell. It calls bindViewHolder to load the thumbnail with Glide, show the selection mark and, for
 * a video, its m:ss length. Identity rests on id alone, so equals and hashCode treat two items
 * with the same id as the same entry whatever their other fields.
 */
package com.cysavan.android.gpulumera.gallery;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;
import java.util.Locale;

/**
 * One image or video of the album (a MediaStore row). duration is -1 for images.
 */
public class GalleryItem extends SectionItem<GalleryItem.ViewHolder> {
    /**
     * The only field that equals and hashCode use.
     */
    public int id;
    public String path;
    /**
     * The thumbnail is loaded from this field, not from path.
     */
    public String filePath;
    public String title;
    public String dateAdded;
    public String dateTaken;
    /**
     * Read as milliseconds, since bindViewHolder divides it by 1000. Any value above -1, including
     * 0, marks the cell as a video.
     */
    public long duration = -1L;
    public int width;
    public int height;
    public int rotation;
    public int itemType = 0;

    public int getItemType() {
        return itemType;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GalleryItem && ((GalleryItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_album_grid;
    }

    @Override
    public ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getLayoutRes(), parent, false);
        // square cells: the grid's width split over its columns
        int columns = 1;
        if (parent instanceof RecyclerView && ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager) {
            columns = ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
        }
        // Example: a 1080 px wide grid with 4 columns gives cells 270 px tall. A parent width of
        // 0, as before layout, leaves the inflated height unchanged.
        if (parent.getWidth() > 0) view.getLayoutParams().height = parent.getWidth() / columns;
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        // Glide crops the file to fill the cell.
        Glide.with(holder.image.getContext()).load(filePath)
                .apply(RequestOptions.centerCropTransform()).into(holder.image);
        // selected is inherited rather than declared here, and it only toggles the overlay view.
        holder.selection.setVisibility(selected ? View.VISIBLE : View.GONE);
        if (duration > -1L) {
            // Example: a duration of 125400 ms gives 125 s, shown as 2:05. Locale.US keeps the
            // digits ASCII.
            long seconds = duration / 1000;
            holder.videoMark.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            holder.videoMark.setVisibility(View.VISIBLE);
        } else {
            holder.videoMark.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder extends FlexibleViewHolder {
        ImageView image;
        View selection;
        TextView videoMark;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            image = (ImageView) view.findViewById(R.id.iv_album_thumb);
            selection = view.findViewById(R.id.view_album_selected);
            videoMark = (TextView) view.findViewById(R.id.tv_album_video);
        }
    }
}
