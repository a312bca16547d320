/*
 * Bottom sheet that lists album folders through a FolderAdapter. setFolders may be called before
 * or after the view exists: it stores the list and the selection for onViewCreated, and updates an
 * existing adapter right away. Choosing a folder asks an ActivityAlbum host to select it by id and
 * name, then dismisses the sheet.
 */
package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.model.AlbumItem;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ui.bottomsheet.BaseBottomSheetFragment;

import java.util.ArrayList;

public class FolderListFragment extends BaseBottomSheetFragment {
    private RecyclerView folderList;
    private FolderAdapter adapter;

    private ArrayList<AlbumItem> albums = null;
    private String selectedFolder;
    private boolean fromVideo = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * fromVideo reaches the adapter only when onViewCreated creates it; a later call here stores
     * the new value but does not pass it on.
     */
    public void setFolders(ArrayList<AlbumItem> albums, String folder, boolean fromVideo) {
        this.albums = albums;
        if(adapter != null) {
            adapter.updateFolders(this.albums, folder);
        }
        this.selectedFolder = folder;
        this.fromVideo = fromVideo;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built with whatever setFolders stored earlier. That may be a null list, which the
        // adapter shows as zero rows.
        adapter = new FolderAdapter(getActivity(), albums, selectedFolder, fromVideo);
        adapter.setOnFolderClickListener(new FolderAdapter.OnFolderClickListener() {
            @Override
            public void onItemClick(int index, AlbumItem folder) {
                if(getActivity() instanceof ActivityAlbum) {
                    ((ActivityAlbum) getActivity()).selectFolder(folder.id, folder.getName());
                }
                dismissSheet();
            }
        });

        folderList = (RecyclerView) view.findViewById(R.id.lv_folder);
        folderList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        folderList.setAdapter(adapter);
    }


    public void clearMemory() {
        if(adapter != null)
            adapter.clearCache();
    }
}
