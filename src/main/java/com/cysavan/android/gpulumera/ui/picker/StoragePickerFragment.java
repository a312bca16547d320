/*
 * Shows an AlertDialog listing the writable, non-hidden subfolders of a current directory. It
 * starts at the external storage root and offers ".." to climb to a readable parent. Tapping a row
 * calls openDir, which replaces the list and the title; Select reports the directory being shown,
 * not a tapped row. The neutral button makes a folder inside the current directory, under the
 * configured name or one typed into MkdirDialog, and then opens it. Cancel reports
 * onPickCancelled, while back or a touch outside reports onPickClosed.
 */
package com.cysavan.android.gpulumera.ui.picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cysavan.android.gpulumera.camera.setting.MkdirDialog;
import com.elvaren.android.pictail.sub3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * In-app folder picker, used where the system folder picker is missing. It lists the folders of
 * the current directory (".." goes up), makes new folders and hands the chosen one to the
 * listener.
 */
public class StoragePickerFragment extends DialogFragment {

    public interface OnFolderPickListener {
        void onFolderSelected(@NonNull String path);

        void onPickCancelled();

        void onPickClosed();
    }

    /**
     * This row label means "parent directory". A real folder named ".." would be taken as going
     * up.
     */
    private static final String UP = "..";

    /**
     * config and listener are plain fields set by newInstance, not fragment arguments. A fragment
     * recreated by the system has them null, so onCreateDialog falls back to defaults and the null
     * checks skip callbacks.
     */
    private PickerConfig config;
    private OnFolderPickListener listener;
    /**
     * Holds the directory being listed; openDir is its only writer after the initial setup.
     */
    private File currentDir;
    private ArrayAdapter<String> folderAdapter;
    private AlertDialog dialog;

    public static StoragePickerFragment newInstance(PickerConfig config, OnFolderPickListener listener) {
        StoragePickerFragment fragment = new StoragePickerFragment();
        fragment.config = config;
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (config == null) {
            config = PickerConfig.builder().build();
        }
        // Browsing always starts from the external storage root, whatever was chosen before.
        currentDir = Environment.getExternalStorageDirectory();
        folderAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(getActivity());
        listView.setAdapter(folderAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = folderAdapter.getItem(position);
                // A null parent or a path that is no longer a directory is ignored by openDir, so
                // the list stays as it is.
                openDir(UP.equals(name) ? currentDir.getParentFile() : new File(currentDir, name));
            }
        });

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(currentDir.getAbsolutePath())
                .setView(listView)
                .setPositiveButton(R.string.picker_select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Reports the directory whose contents are shown, which is also the title.
                        if (listener != null) listener.onFolderSelected(currentDir.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onPickCancelled();
                    }
                })
                .setNeutralButton(R.string.picker_new_folder, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Set here so that the button does not close the picker.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newFolder();
                    }
                });
            }
        });
        // Fills the list before the dialog is returned, so the first view is already populated.
        openDir(currentDir);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onPickClosed();
    }

    private void openDir(File dir) {
        // Rejects a null or non-directory target before touching any state, so currentDir always
        // stays a directory.
        if (dir == null || !dir.isDirectory()) return;
        currentDir = dir;
        folderAdapter.clear();
        // ".." is offered only when the parent exists and can be read, so the list cannot climb
        // into a directory it could not show.
        if (dir.getParentFile() != null && dir.getParentFile().canRead()) {
            folderAdapter.add(UP);
        }
        // listFiles returns null when the directory cannot be read; the list then holds at most
        // "..".
        File[] children = dir.listFiles();
        if (children != null) {
            // Sorts by File's path comparison, so names come out in path-name order.
            Arrays.sort(children);
            for (File child : children) {
                // Hidden folders never show. Folders that cannot be written show only when
                // allowReadOnly is set.
                if (child.isDirectory() && !child.isHidden() && (config.allowReadOnly || child.canWrite())) {
                    folderAdapter.add(child.getName());
                }
            }
        }
        folderAdapter.notifyDataSetChanged();
        if (dialog != null) {
            // Keeps the title in step with the directory as the user moves around.
            dialog.setTitle(dir.getAbsolutePath());
        }
    }

    /**
     * With renaming allowed the name is asked for; otherwise the configured name is used.
     */
    private void newFolder() {
        // Without renaming, the configured name is used directly, and a failure makes no visible
        // change.
        if (!config.allowFolderRename) {
            makeFolder(config.newFolderName);
            return;
        }
        final MkdirDialog mkdirDialog = new MkdirDialog(getActivity());
        mkdirDialog.setListener(new MkdirDialog.OnNameConfirmListener() {
            @Override
            public void onConfirm(String name) {
                // Dismisses only on success, so the naming dialog stays open after a rejected or
                // failed name.
                if (makeFolder(name)) {
                    mkdirDialog.dismiss();
                }
            }
        });
        mkdirDialog.show();
    }

    private boolean makeFolder(String name) {
        // Rejects null and blank names. Surrounding spaces are trimmed, so " pics " makes "pics".
        if (name == null || name.trim().isEmpty()) return false;
        File dir = new File(currentDir, name.trim());
        // An existing folder counts as success and is simply opened. mkdirs also creates missing
        // parents, so "a/b" makes both levels and opens b.
        if (dir.isDirectory() || dir.mkdirs()) {
            openDir(dir);
            return true;
        }
        return false;
    }
}
