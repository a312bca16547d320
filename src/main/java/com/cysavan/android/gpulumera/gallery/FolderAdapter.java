/*
 * Shows album folders as fixed 80 dp rows in a RecyclerView, one AlbumItem per row. Each row shows
 * the folder name, in the active colour when it equals the selected folder name and in the
 * inactive colour otherwise. Tapping a row's background reads the position stored in its tag
 * during binding and passes that folder to the OnFolderClickListener. Every holder's view is kept
 * as a weak reference so that clearCache can release the views together with Glide's memory cache.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.filter.LayoutHelper;
import com.cysavan.android.gpulumera.model.AlbumItem;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    private Context context;
    private ArrayList<AlbumItem> folders;
    private String selectedFolder;

    public OnFolderClickListener clickListener;

    private int inactiveColor;
    private int activeColor;
    private boolean fromVideo = false;

    private DisplayMetrics displayMetrics;
    private int itemWidth;
    /**
     * Gets one weak reference per created holder; they are released all together in clearCache.
     */
    private List<WeakReference<View>> viewRefs;
    private int rotation;

    /**
     * context must be an Activity, because the constructor casts it to read the display metrics;
     * any other Context throws ClassCastException.
     */
    public FolderAdapter(Context context, ArrayList<AlbumItem> folders, String selectedFolder, boolean fromVideo) {
        this.context = context;
        this.folders = folders;
        this.selectedFolder = selectedFolder;

        activeColor = context.getResources().getColor(R.color.album_folder_color_active);
        inactiveColor = context.getResources().getColor(R.color.album_folder_color_inactive);

        displayMetrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Screen width minus two folder spacings, split into four. Example: 1080 px wide with a 16
        // px spacing gives (1080 - 32) / 4 = 262 px.
        itemWidth = (displayMetrics.widthPixels - (context.getResources().getDimensionPixelSize(R.dimen.image_folder_spacing) * 2)) / 4;
        viewRefs = new ArrayList<>();
        this.fromVideo = fromVideo;
    }

    @Override
    public FolderAdapter.FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    /**
     * viewType is a layout resource id (see getItemViewType), so it is inflated as it is.
     */
    public FolderAdapter.FolderViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ScaleRelativeLayout background;
        public LetterSpacingTextView nameText;
        public FolderViewHolder(View view) {
            super(view);
            itemView = view;
            // Rows match the parent's width and are always 80 dp tall, converted to pixels.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutHelper.getInstance(context).dpToPx(80)));

            background = (ScaleRelativeLayout) view.findViewById(R.id.btn_background);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The folder comes from the position stored in the tag at bind time, while the
                    // index passed along is getAdapterPosition().
                    int index = (int) v.getTag();
                    if (clickListener != null) clickListener.onItemClick(getAdapterPosition(), folders.get(index));
                }
            });
            nameText = (LetterSpacingTextView) view.findViewById(R.id.tv_folder);

            LayoutHelper.getInstance(view.getContext()).applyFont(Fonts.filterFont, R.dimen.di_12, new TextView[] {nameText});

            viewRefs.add(new WeakReference<View>(view));

        }
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        bindFolderView(holder, position);
    }

    public void bindFolderView(FolderViewHolder holder, int position) {
        holder.itemView.setRotation(-rotation);

        // Stored for the click handler, and refreshed on each bind so it stays correct when a view
        // is recycled.
        holder.background.setTag(position);

        if(this.folders != null) {
            AlbumItem folderInfo = this.folders.get(position);
            holder.nameText.setText(folderInfo.getName());

            // Matched by name. A null selectedFolder highlights no row, and getName() must not
            // return null for the equals call.
            if(selectedFolder != null && folderInfo.getName().equals(selectedFolder)) {
                holder.nameText.setTextColor(activeColor);
            }
            else {
                holder.nameText.setTextColor(inactiveColor);
            }

        }
    }

    @Override
    public int getItemCount() {
        if(this.folders == null || this.folders.size() == 0)
            return 0;
        else return this.folders.size();
    }


    /**
     * Keeps the given list reference instead of a copy, and redraws every row.
     */
    public void updateFolders(ArrayList<AlbumItem> folders, String selectedFolder) {
        this.folders = folders;
        this.selectedFolder = selectedFolder;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.folder_imageview;
    }

    public void clearCache() {
        ViewUtils.releaseViews(viewRefs);
        Glide.get(context).clearMemory();
    }

    public void setOnFolderClickListener(OnFolderClickListener listener) {
        clickListener = listener;
    }

    public interface OnFolderClickListener {
        public void onItemClick(int index, AlbumItem folder);
    }
}
