/*
 * Provides a filter test screen with two panels; initPreferences sets the flag that picks which
 * panel is shown. The first panel has a user spinner and a refresh button. The chosen position is
 * saved in shared preferences as "test_user" and copied to the static selectedUser, and the
 * listener is told through onAction (the button id, or 999 for a new selection). The second panel
 * shares, deletes or clears cached files for the current filter of the attached
 * CameraFilterManager, finding paths through the static cacheEntries list. On Android N and later,
 * sharing turns the file into a FileProvider URI, first copying files from secondary storage into
 * the cache.
 */
package com.cysavan.android.gpulumera.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.util.log.Logger;
import com.cysavan.android.gpulumera.base.TypefaceBaseFragment;
import com.cysavan.android.gpulumera.core.BaseFilterManager;
import com.cysavan.android.gpulumera.core.CameraFilterManager;
import com.cysavan.android.gpulumera.core.StorageUtils;
import com.cysavan.android.gpulumera.filter.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FilterTestFragment extends TypefaceBaseFragment implements AdapterView.OnItemSelectedListener {

    private RelativeLayout containerLayout;
    /**
     * Static, so it is shared by every instance. findCachePath reads it, and while it is null no
     * path is ever found.
     */
    public static ArrayList<CacheEntry> cacheEntries;
    protected static String selectedUser = "";
    private RelativeLayout testLayout;
    private Button refreshButton;
    private Spinner userSpinner;

    private Listener listener;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private boolean isFilterTestMode;
    private boolean isFilterTest2Mode;

    private RelativeLayout testLayout2;
    private Button shareButton;
    private Button deleteButton;
    private Button deleteAllButton;

    /**
     * Stays null until setFilterSource is called; until then the share, delete and delete-all
     * buttons do nothing.
     */
    private CameraFilterManager filterSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are loaded here, before onCreateView, because initViews reads the saved user
        // from them.
        initPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_test, container, false);

        initViews(view);

        return view;
    }

    private void initPreferences() {
        if ("sub3".equals("filtertest")) {
            isFilterTestMode = true;
            isFilterTest2Mode = false;
        } else if ("sub3".equals("filtertest2")) {
            isFilterTestMode = false;
            isFilterTest2Mode = true;
        }

        preferences = getActivity().getSharedPreferences(AppConfig.prefName, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    private void initViews(View view) {
        containerLayout = view.findViewById(R.id.container);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
        // A bottom margin equal to the navigation bar height keeps the test controls above the
        // bar.
        lp.bottomMargin = DimensionHelper.getInstance(getActivity()).getNavigationBarHeight();
        containerLayout.setLayoutParams(lp);

        testLayout = containerLayout.findViewById(R.id.layout_filtertest);
        lp = (RelativeLayout.LayoutParams) testLayout.getLayoutParams();
        lp.leftMargin = DimensionHelper.getInstance(getActivity()).dpToPx(70);
        lp.rightMargin = DimensionHelper.getInstance(getActivity()).dpToPx(70);
        testLayout.setLayoutParams(lp);

        refreshButton = testLayout.findViewById(R.id.btn_filtertest_refresh);
        refreshButton.setOnClickListener(this);

        userSpinner = testLayout.findViewById(R.id.sp_filtertest);
        userSpinner.setOnItemSelectedListener(this);


        testLayout2 = containerLayout.findViewById(R.id.layout_filtertest2);
        lp = (RelativeLayout.LayoutParams) testLayout2.getLayoutParams();
        lp.leftMargin = DimensionHelper.getInstance(getActivity()).dpToPx(70);
        lp.rightMargin = DimensionHelper.getInstance(getActivity()).dpToPx(70);
        testLayout2.setLayoutParams(lp);

        shareButton = testLayout2.findViewById(R.id.btn_filtertest2_share);
        shareButton.setOnClickListener(this);
        deleteButton = testLayout2.findViewById(R.id.btn_filtertest2_delete);
        deleteButton.setOnClickListener(this);
        deleteAllButton = testLayout2.findViewById(R.id.btn_filtertest2_delete_all);
        deleteAllButton.setOnClickListener(this);

        // When neither flag is set, both panels keep the visibility they were inflated with.
        if (isFilterTestMode) {
            //filtertest 모드
            testLayout.setVisibility(View.VISIBLE);
            testLayout2.setVisibility(View.GONE);
        } else if (isFilterTest2Mode) {
            //filtertest2 모드
            testLayout.setVisibility(View.GONE);
            testLayout2.setVisibility(View.VISIBLE);
        }

        if (isFilterTestMode) {
            // Restores the saved spinner position (0 if none) and sets selectedUser directly,
            // without waiting for a selection callback.
            int user = preferences.getInt("test_user", 0);
            userSpinner.setSelection(user);
            setSelectedUser((String) userSpinner.getItemAtPosition(user));

            if (refreshButton != null) {
                refreshButton.setText("로딩중");
            }
        }
    }

    @Override
    protected void onViewClicked(View v) {
        super.onViewClicked(v);

        switch (v.getId()) {
            // Changes the button label first, then passes the button id to the listener.
            case R.id.btn_filtertest_refresh: {
                if (refreshButton != null) {
                    refreshButton.setText("로딩중");
                }

                if (listener != null) {
                    listener.onAction(v.getId());
                }
            }
            break;

            case R.id.btn_filtertest2_share: {
                if (filterSource != null) {
                    // Looks up the cached file by the current filter's name; an empty path means
                    // no entry matched, and nothing is shared.
                    String path = findCachePath(filterSource.getCurrentFilter().getName());

                    if (!path.isEmpty()) {
                        shareFile(path);
                    }
                }
            }
            break;

            case R.id.btn_filtertest2_delete: {
                if (filterSource != null) {
                    String path = findCachePath(filterSource.getCurrentFilter().getName());

                    if (!path.isEmpty()) {
                        // The listener is told only when a file was actually there to delete.
                        File file = new File(path);
                        if (file != null && file.exists()) {
                            file.delete();

                            if (listener != null) {
                                listener.onAction(v.getId());
                            }
                        }
                    }
                }
            }
            break;

            case R.id.btn_filtertest2_delete_all: {
                if (filterSource != null) {

                    // listFiles returns null when cache/filterTest does not exist or cannot be
                    // read, so the loop is guarded. The listener fires only after at least one
                    // entry was removed.
                    File[] files = new File(getContext().getCacheDir().getPath(), "filterTest/").listFiles();
                    Logger.e("casey : " + (files == null ? "null" : files.length));

                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            String path = files[i].getPath();

                            if (!path.isEmpty()) {
                                File file = new File(path);
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                            }
                        }

                        if (listener != null) {
                            listener.onAction(v.getId());
                        }
                    }
                }
            }
            break;
        }
    }

    public static void setSelectedUser(String user) {
        selectedUser = user;
    }

    /**
     * Replaces the manager's change listener with an empty one.
     */
    public void setFilterSource(CameraFilterManager filterSource) {
        this.filterSource = filterSource;

        this.filterSource.setListener(new BaseFilterManager.FilterChangeListener() {
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (refreshButton != null) {
            refreshButton.setText("로딩중");
        }

        // The position is saved and selectedUser updated before the listener gets 999, so the
        // listener sees the new user.
        preferencesEditor.putInt("test_user", position).apply();

        setSelectedUser((String) parent.getItemAtPosition(position));

        if (listener != null) {
            listener.onAction(999);
        }
    }

    private void shareFile(String path) {
        if (getActivity() == null) {
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");

        Uri imageUri = Uri.fromFile(new File(path));
        Logger.e("casey uri : " + imageUri.toString());

        if (!imageUri.toString().contains("content://")) {
            imageUri = toShareableUri(imageUri);
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

        try {
            startActivity(sendIntent);
            Logger.e("casey");
        } catch (Exception e) {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("market://details?id=" + "..."));
            startActivity(sendIntent);
            Logger.e("casey");
        }
    }

    public interface Listener {
        void onAction(int viewId);
    }

    private Uri toShareableUri(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // stays the original uri when no content uri can be made
            Uri contentUri = uri;
            String secondaryPath = StorageUtils.getSecondaryStoragePath(getActivity());
            // The file counts as being on the SD card when its URI string contains the secondary
            // storage path.
            boolean isSd = uri.toString().contains(secondaryPath);

            Logger.e("casey Nougat file share, is from Sd ? " + isSd);
            if (isSd) {
                // Only a name ending in ".png" keeps the PNG extension; everything else is copied
                // as ".jpg".
                String ext = ".jpg";

                if (uri.toString().endsWith(".png")) {
                    ext = ".png";
                }

                // The copy always lands at cache/sharedPicture plus the extension, and that path
                // is given to the provider with the authority package name + ".provider".
                if (copyToCache(getActivity(), uri, ext)) {
                    contentUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName() + ".provider", new File(getActivity().getCacheDir(), "/sharedPicture" + ext));
                } else {
                    Logger.e("casey fail to create file");
                }
            } else {
                String[] pathParts = uri.toString().split(Environment.getExternalStorageDirectory().toString());
                if (pathParts != null && pathParts.length > 0) {
                    // Files outside secondary storage are handed to the provider at their own
                    // path, with no copy.
                    contentUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName() + ".provider",
                            new File(uri.getPath()));
                } else {
                    Logger.e("casey fail to make content uri");
                }
            }

            uri = contentUri;
            Logger.e("casey converted uri : " + uri);
        }

        return uri;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean copyToCache(Context context, @NonNull Uri uri, @NonNull String ext) {
        String inputPath = uri.getPath();
        String outputPath = context.getCacheDir() + "/sharedPicture" + ext;

        File file = new File(context.getCacheDir(), "sharedPicture" + ext);
        if (file != null && file.exists()) {
            Logger.e("casey delete old shared file");
            file.delete();
        }

        BufferedInputStream is = null;
        BufferedOutputStream os = null;

        try {
            is = new BufferedInputStream(new FileInputStream(inputPath));
            os = new BufferedOutputStream(new FileOutputStream(outputPath, false));

            // Copies in 1 KB chunks; a 2500-byte file is read as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Pairs a filter name with the path of its cached file.
     */
    public static class CacheEntry {
        public String path;
        public String name;
    }

    /**
     * Scans the list in order and returns the path of the first entry whose name matches, so a
     * duplicate name gives its earliest path. Returns an empty string when nothing matches or the
     * list is null.
     */
    public String findCachePath(String name) {
        if (cacheEntries != null) {
            for (int i = 0; i < cacheEntries.size(); i++) {
                if (cacheEntries.get(i).name.equals(name)) {
                    return cacheEntries.get(i).path;
                }
            }
        }

        return "";
    }

    /**
     * Receives the button ids and the 999 selection code through onAction.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
