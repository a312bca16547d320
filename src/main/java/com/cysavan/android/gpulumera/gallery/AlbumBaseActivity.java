/*
 * Shows the device's images or videos in a grid grouped under section headers, and stacks a detail
 * pager, an editor, a folder-picker bottom sheet and a one-time guide on top of it. Every album
 * load goes through one MediaLoader that targets albumItems. Its callback passes the list to the
 * grid through bindLoadedItems, which also turns input back on after a short delay.
 * handleBackPressed removes one overlay per press in a fixed order. Deletion marks items through
 * their selected flag, removes them from the media store in a background task and rebuilds the
 * grid in refreshAfterDelete. Intent extras read in onCreate choose images or videos, a direct
 * jump to one item, or pick mode, where a tap returns the item's content Uri as the result.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cysavan.android.gpulumera.base.StorageAwareActivity;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.filter.LayoutHelper;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.cysavan.android.gpulumera.core.ImageSaver;
import com.cysavan.android.gpulumera.core.MediaLoader;
import com.cysavan.android.gpulumera.editor.EditFragment;
import com.cysavan.android.gpulumera.model.AlbumItem;
import com.cysavan.android.gpulumera.ui.ProgressWheel;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.bottomsheet.BottomSheetLayout;
import com.elvaren.base.ui.bottomsheet.OnSheetDismissedListener;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.util.BaseAsyncTask;
import com.elvaren.base.util.EditHandler;
import com.elvaren.base.util.ImageCleaner;
import com.elvaren.base.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 선택된 폴더에 있는 이미지를 표시하고 이미지를 삭제 할 수있는 Activity
 */
public abstract class AlbumBaseActivity extends StorageAwareActivity implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {
    /**
     * Request code checked in onActivityResult. A result for it reloads the current folder, or
     * every folder when the all-albums entry is selected.
     */
    private static final int REQUEST_DELETE = 33;

    protected ScaleRelativeLayout folderLayout;

    /**
     * Shared list that the loader targets and that the grid, the detail pager's copy, deletion and
     * date saving all read. It holds GalleryItem entries as well as other FlexibleItem kinds such
     * as section headers.
     */
    public ArrayList<FlexibleItem> albumItems;

    /**
     * Set from the intent in onCreate. When true, loading, the empty text and the all-albums name
     * all switch to videos.
     */
    protected boolean fromVideo = false;
    protected boolean fromCamera;

    /**
     * Folder whose items are shown. When it equals MediaLoader.allAlbumName, every folder is
     * shown, and the load runs with a null folder filter.
     */
    public String folderName;
    protected ScaleRotateImageView cancelButton;
    private TextView deleteButton;
    private TextView emptyView;
    private ProgressBar loadingBar;
    private LinearLayout progressLayout;
    private ProgressWheel progressWheel;
    private LetterSpacingTextView folderTextView;
    protected BottomSheetLayout bottomSheet;
    private ImageView folderArrow;
    /**
     * Folder entries for the bottom sheet. toggleFolderSheet fills them the first time it finds
     * this list empty.
     */
    public ArrayList<AlbumItem> folderList;
    /**
     * Set when the detail fragment is committed and cleared when back or a delete closes it, so
     * isDetailVisible answers true before the queued commit makes the fragment visible.
     */
    protected boolean detailPending = false;


    protected AlbumGridFragment gridFragment;
    protected AlbumDetailFragment detailFragment = null;
    /**
     * Comes from the ACTIVE_IMAGE_ID extra. When it is not -1, the grid starts transparent and
     * each load that finds this id opens the detail pager on it.
     */
    private int activeImageId = -1; // imageId at selection

    /**
     * Index into the grid's item list. The detail pager starts on it, and page selections update
     * it.
     */
    protected int activePosition; // position of the item opened in detail
    protected boolean firstLoad = true;
    /**
     * Armed by reselectOnNextBack. While the editor is showing, the next back press only
     * re-dispatches the detail selection and clears this flag.
     */
    protected boolean reselectOnBack = false;
    protected boolean detailOpen = false;


    private boolean firstUse = false;
    /**
     * Read from the isImageGetIntent extra. When true, a tap returns the item as the activity
     * result and leaving the album sets RESULT_CANCELED.
     */
    private boolean pickMode = false;

    private GuideFragment guideFragment;
    private boolean guideShowing = false;
    /**
     * Album loads and the folder-list load share this one loader. Each use sets item class, target
     * and media type again before load, and album loads cancel it first.
     */
    protected MediaLoader albumLoader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album);
        // The full-screen flag is set before the detail view is sized, because that height is
        // taken from the screen size and the navigation bar size.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // When an extra is missing, its default applies: images, not from camera, no target image
        // (-1) and no pick mode.
        if (intent != null) {
            fromVideo = intent.getBooleanExtra("fromVideo", false);
            fromCamera = intent.getBooleanExtra("isFromCamera", false);
            activeImageId = intent.getIntExtra("ACTIVE_IMAGE_ID", -1);
            pickMode = intent.getBooleanExtra("isImageGetIntent", false);
        }
        // Bottom sheet
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setInterceptContentTouch(true);

        // The peek height is a third of the screen height: on a 1920-pixel-tall screen the sheet
        // peeks 640 pixels. toggleFolderSheet changes it once the folder count is known.
        bottomSheet.setPeekSheetTranslation(AppConfig.screenSize.y / 3);

        // allAlbumName is static on MediaLoader. It must be set before setUpGrid starts the first
        // load and before any folder name is compared with it.
        if (fromVideo)
            MediaLoader.allAlbumName = getString(R.string.video_album_all);
        else
            MediaLoader.allAlbumName = getString(R.string.album_all);

        progressLayout = (LinearLayout) findViewById(R.id.layout_progress);

        // The first load filters to this folder, because setUpGrid reloads with isAll false.
        folderName = "Pictail";
        progressWheel = (ProgressWheel) findViewById(R.id.pb_progress);

        setUpGrid();

        emptyView = (TextView) findViewById(R.id.tv_empty_content);
        LayoutHelper.getInstance(this).applyFont(Fonts.filterFont, R.dimen.di_12, emptyView);
        emptyView.setVisibility(View.INVISIBLE);

        if (fromVideo)
            emptyView.setText(R.string.album_empty_video);

        folderLayout = (ScaleRelativeLayout) findViewById(R.id.layout_folder);
        folderLayout.setOnClickListener(this);
        folderTextView = (LetterSpacingTextView) findViewById(R.id.tv_folder);
        LayoutHelper.getInstance(this).applyFont(Fonts.filterFont, R.dimen.di_15, folderTextView);

        cancelButton = (ScaleRotateImageView) findViewById(R.id.btn_album_cancel);
        cancelButton.setOnClickListener(this);
        deleteButton = (TextView) findViewById(R.id.btn_album_delete);
        deleteButton.setOnClickListener(this);

        folderArrow = (ImageView) findViewById(R.id.iv_folder);

        // The detail container may be absent from the layout. When present, its height is the
        // screen height minus the navigation bar, for example 1920 - 144 = 1776 pixels.
        View detailView = findViewById(R.id.ly_video_album_detail);
        if (detailView != null) {
            detailView.getLayoutParams().height = AppConfig.screenSize.y -
                    AppConfig.navigationBarHeight;
        }

        // startStorageWatch has an empty body in this class.
        startStorageWatch();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DELETE) {
            // folderName still holds the current folder, so the reload covers the same folder, or
            // all folders for the all-albums entry.
            reloadAlbums(folderName.equals(MediaLoader.allAlbumName));
        }
    }

    /**
     * Creates the list if needed, starts the first load of the named folder and then installs a
     * fresh grid fragment. The grid gets the loaded items later, in bindLoadedItems, which checks
     * gridFragment for null first.
     */
    protected void setUpGrid() {
        if (albumItems == null) {
            albumItems = new ArrayList<FlexibleItem>();
        }
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        reloadAlbums(false);

        gridFragment = AlbumGridFragment.newInstance();
        // With a target image the grid starts at alpha 0, so the detail pager opened after loading
        // is what appears first.
        if (activeImageId != -1)
            gridFragment.setListAlpha(0f);

        getSupportFragmentManager().beginTransaction().replace(R.id.ly_grid_album, gridFragment, "frag_grid_album").commit();
        gridFragment.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Not scrolling then clear every unused bitmaps
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Clearing Glide's memory cache, trimming it and running ImageCleaner happens
                    // each time scrolling settles, not during a fling.
                    Glide.get(getApplicationContext()).clearMemory();
                    Glide.get(getApplicationContext()).trimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
                    ImageCleaner.clean();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }


    @Override
    protected void onPrepareExit() {
        super.onPrepareExit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // clickInterval is an inherited field. It is set again on every resume.
        clickInterval = 1200L;

        // AppConfig.isSaved is a one-shot flag. It is cleared here so the adapter refreshes once
        // per save rather than on every resume.
        if (AppConfig.isSaved) {

            AppConfig.isSaved = false;

            if (gridFragment != null) {

                gridFragment.notifyAdapter();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Writes the dateTaken of the first GalleryItem whose item type is not -1: under
     * lastImageDate2 when its duration is -1, under lastVideoDate2 when its duration is 0 or more.
     * It then returns, so at most one key is written per call. Items with a duration below -1 are
     * passed over. dateTaken is parsed with Long.parseLong.
     */
    private void saveLastDates() {
        if (albumItems != null && albumItems.size() > 0) {
            for (int i = 0; i < albumItems.size(); i++) {
                FlexibleItem item = albumItems.get(i);
                if (item != null && item instanceof GalleryItem) {
                    GalleryItem ai = (GalleryItem) item;
                    if (ai.getItemType() != -1) {
                        if (ai.duration == -1) {
                            if (prefsEditor != null)
                                prefsEditor.putLong("lastImageDate2", Long.parseLong(ai.dateTaken)).apply();
                            return;
                        } else if (ai.duration > -1) {

                            if (prefsEditor != null)
                                prefsEditor.putLong("lastVideoDate2", Long.parseLong(ai.dateTaken)).apply();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback for loadAlbums callers. It runs after bindLoadedItems has handed the new items to
     * the grid.
     */
    public interface OnAlbumLoadListener{
        public void onAlbumLoaded();
    }


    /**
     * With isAll true the loader gets a null folder and covers every folder; otherwise it uses
     * folderName. The completion callback binds the items first and only then calls the optional
     * listener.
     */
    public void startLoadAlbums(boolean isAll, final OnAlbumLoadListener loadListener) {
        if (albumItems == null) albumItems = new ArrayList<FlexibleItem>();
        // Input stays disabled until bindLoadedItems re-enables it. Any running loader is
        // cancelled first so two loads never fill the same list.
        setInputEnabled(false);
        // Launches from the camera skip the loading spinner.
        if (!fromCamera && loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        if (albumLoader != null) albumLoader.cancel();
        if (albumLoader == null) albumLoader = new MediaLoader(this);
        // Item class, target list, folder and media type are all set again here because
        // toggleFolderSheet reconfigures the same loader for AlbumItem entries.
        albumLoader.setItemClass(GalleryItem.class).setTarget(albumItems).setFolder(isAll ? null : folderName)
                .setMediaType(fromVideo ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES)
                .setListener(new MediaLoader.OnLoadListener() {
            @Override
            public void onLoaded() {
                bindLoadedItems();
                if (loadListener != null) loadListener.onAlbumLoaded();
            }
        }).load();
    }

    public void loadAlbums(OnAlbumLoadListener loadListener) {
        // Loads every folder when folderName equals allAlbumName, for example after setFolder
        // chose that entry.
        boolean isAll = folderName.equals(MediaLoader.allAlbumName);
        startLoadAlbums(isAll, loadListener);
    }

     public void reloadAlbums(boolean isAll) {
        // Reload without a completion callback, used after deletes, edits and folder changes.
        startLoadAlbums(isAll, null);
    }

    /**
     * Gridview의 item click listener.
     * @param position int : gridview item position.
     */
    @Override
    public boolean onItemClick(int position) {
        // A tap is ignored while the delete overlay is shown, within the click interval, or before
        // the grid exists. The method returns false on every path.
        if (progressLayout!= null && progressLayout.isShown())
            return false;

        if (!canClick())
            return false;

        if (gridFragment == null)
            return false;

        FlexibleItem item = gridFragment.getItem(position);

        // An image with a width or height of exactly 512 pixels is refused with a 700 ms toast
        // before any other handling, even in selection mode.
        if (item instanceof GalleryItem && hasSide512(((GalleryItem)item).path)){
            showToast(getResources().getString(R.string.album_check_size), 700, false);
            return false;
        }

        // Items of type -1 do not react to taps. saveLastDates skips the same type.
        if (item != null && item instanceof GalleryItem && ((GalleryItem) item).getItemType() == -1) {
            return false;
        }

        // While the grid is in selection mode, a tap toggles the selected flag instead of opening the
        // item. That flag is what DeleteImagesTask collects.
        if (!gridFragment.isSelectionMode()) {
            if (pickMode) {
                if (item != null && item instanceof GalleryItem) {
                    // The editor is released before the activity finishes with the result.
                    if (editFragment != null) {
                        editFragment.release();
                    }

                    Intent intent = new Intent();
                    // The Uri is built on the MediaStore Files table with the item's id, so the
                    // caller receives a content Uri rather than a file path.
                    Uri mediaUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ((GalleryItem) item).id);
                    intent.setData(mediaUri);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

            } else {
                if (item != null && item instanceof GalleryItem) {
                    // activePosition is set before showFragment because the detail fragment reads
                    // it as its starting page.
                    activePosition = position;
                    Glide.get(getApplicationContext()).clearMemory();
                    // Memory is freed before the detail view loads its full-size images.
                    Glide.get(getApplicationContext()).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
                    showFragment("frag_album_detail", false);
                }
            }
        } else {
            if (item != null && item instanceof GalleryItem) {
                GalleryItem ai = (GalleryItem) item;
                // The grid's selection and the item's own flag are changed together, then only
                // that cell is redrawn.
                if (ai.selected) {
                    gridFragment.deselectItem(position);
                    ai.selected = false;
                } else {
                    gridFragment.selectItem(position);
                    ai.selected = true;
                }
                gridFragment.updateItem(position);
            }
        }
        return false;
    }

    /**
     * A long press starts the grid's selection mode with the pressed item selected, and shows the
     * delete button.
     */
    @Override
    public void onItemLongClick(int position) {
        if (gridFragment == null)
            return;
        // Selection mode is switched on before onItemClick runs, so the tap path below toggles the
        // pressed item instead of opening it.
        gridFragment.setSelectionMode(true);
        deleteButton.setVisibility(View.VISIBLE);
        // A long press on an unselected item selects it. A long press on an already selected item
        // deselects it.
        onItemClick(position);
    }

    /**
     * Decodes only the bounds, so no pixel memory is allocated. Returns true when either side is
     * 512: 512x300 and 1024x512 give true, while 511x511 and 1024x768 give false.
     */
    protected boolean hasSide512(String path){
        BitmapFactory.Options optionImg = new BitmapFactory.Options();
        optionImg.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, optionImg);

        if (optionImg.outWidth == 512 || optionImg.outHeight == 512)
            return true;
        else
            return false;
    }

    /**
     * Called from the loader callback. A non-empty result goes to the grid. An empty result still
     * leaves an empty grid with the folder name for a named folder, but clears the grid for the
     * all-folders entry. The empty text is shown in both empty cases.
     */
    protected void bindLoadedItems() {
        if (albumItems == null) {
            return;
        }

        if (albumItems.size() > 0) {
            if (gridFragment != null) {
                gridFragment.setItems(albumItems);
                showFolderName();
            }
            if (emptyView != null)
                emptyView.setVisibility(View.INVISIBLE);
        } else {
            if (folderName != null && !folderName.equals(MediaLoader.allAlbumName)) {
                if (gridFragment != null) {
                    gridFragment.setItems(albumItems);
                    showFolderName();
                }
            } else {
                if (gridFragment != null)
                    gridFragment.clearItems();
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        if (loadingBar != null){
            if (loadingBar.getVisibility() == View.VISIBLE)
                loadingBar.setVisibility(View.INVISIBLE);
        }

        // The guide runs once, after the first load of the first opening of the album.
        if (!prefs.getBoolean("isAlbumGuideShown", false)) {
            // The flag is written before the guide is shown, so the guide does not come back even
            // if the activity ends while it is up.
            prefsEditor.putBoolean("isAlbumGuideShown", true).apply();
            showFragment("frag_guide", false);
        }

        if (activeImageId != -1) {
            if (gridFragment != null && gridFragment.getItems() != null) {
                for (int i = 0; i < albumItems.size(); i++) {
                    FlexibleItem item = albumItems.get(i);
                    if (item != null && item instanceof GalleryItem && ((GalleryItem) item).id == activeImageId) {
                        // The position is taken from the grid's own list, which setItems has just
                        // filled, because the detail pager starts from that index.
                        activePosition = gridFragment.getItems().indexOf(item);
                        showFragment("frag_album_detail", false);
                        break;
                    }
                }
            }
        }

        if (handler != null) {
            // Input comes back 500 ms after binding. Without this post it would stay disabled from
            // the moment startLoadAlbums turned it off.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setInputEnabled(true);
                }
            }, 500);
        }
    }

    /**
     * Message 11 rebinds albumItems to the grid and hides the spinner, without the empty-view,
     * guide and target-image steps of bindLoadedItems. Other message codes are ignored. This
     * handler also carries the delayed input re-enable.
     */
    protected EditHandler handler = new EditHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    if (gridFragment != null) {
                        gridFragment.setItems(albumItems);
                        showFolderName();
                    }

                    if (loadingBar != null) {
                        if (loadingBar.getVisibility() == View.VISIBLE) {
                            loadingBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean handleBackPressed() {
        if (isGuideVisible()) {
            guideFragment.dismiss();
            guideShowing = false;
        } else if (firstUse) {
            finish();
        } else if (isEditVisible()) {
            // 사진 편집 화면이 보이는 경우 edit를 사용하고 있었을 때.
            Logger.e("");

            // reselectOnNextBack arms this flag. The next back press only re-dispatches the
            // detail selection and leaves edit open.
            if(reselectOnBack){
                reselectOnBack = false;
                if(detailFragment != null){
                    detailFragment.dispatchItemSelected(activePosition);
                }
                return true;
            }
            // The editor gets the press first when it has its own state to unwind. Only after that
            // are the shared edit path and photo Uri cleared.
            if (editFragment.handleBack()) {
                return true;
            }
            AppConfig.photoUri = null;
            AppConfig.editImagePath = null;
            // When the editor reports a pending reload, the current folder or all folders are
            // loaded again before the editor reference is dropped.
            if (editFragment != null && editFragment.isReloadPending()) {
                reloadAlbums(folderName.equals(MediaLoader.allAlbumName));
            }

            editShowing = false;
            editFragment = null;

            // With detailOpen set, an idle pager reference is dropped without calling close, and
            // the grid is made visible again.
            if (detailOpen) {

                if (isDetailVisible() && !detailFragment.isBusy()) {
                    detailPending = false;
                    detailFragment = null;
                }
                if (gridFragment != null) {

                    gridFragment.setListAlpha(1f);
                }
            } else if (activeImageId != -1) {
                // When the album was opened on one target image, leaving the editor also leaves
                // the album.
                exitAlbum();
            } else {
                // Otherwise the editor and an idle detail pager close together, and the press
                // returns straight to the grid with every selection cleared.
                if (isDetailVisible() && !detailFragment.isBusy()) {
                    clearSelection();
                    detailPending = false;
                    detailFragment.close();
                    detailFragment = null;
                    if (gridFragment != null && gridFragment.getScrollListener() != null) {

                        gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                    }
                }
            }
        } else if (isDetailVisible()) {
            // A busy pager ignores back, but the press is still consumed.
            if (!detailFragment.isBusy()) {
                clearSelection();
                if (gridFragment != null && gridFragment.getScrollListener() != null) {

                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                }
                detailPending = false;
                detailFragment.close();
                detailFragment = null;
            }
        } else if (isFolderVisible()) {
            folderFragment.dismiss();
            folderShowing = false;
        } else { // 폴더 보기 화면인 경우.
            // While the delete overlay is shown, back does nothing.
            if (progressLayout.isShown())
                return true;
            else{
                if (gridFragment != null) {
                    // 로딩중인 경우 로딩 취소후 화면 초기화.
                    if (gridFragment.isSelectionMode()) {
                        if (gridFragment.getScrollListener() != null)
                            gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                        // Ending selection mode clears every flag and hides the delete button. The
                        // next back press leaves the album.
                        gridFragment.setSelectionMode(false);
                        clearSelection();
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        // The grid's views are released and its reference dropped before
                        // exitAlbum.
                        gridFragment.releaseViews();
                        gridFragment = null;
                        exitAlbum();
                    }
                } else
                    exitAlbum();
            }
        }

        return true;
    }

    /**
     * Resets the selected flag of every GalleryItem.
     */
    private void clearSelection() {
        if (albumItems != null) {
            for (int i = 0; i < albumItems.size(); i++) {
                FlexibleItem item = albumItems.get(i);
                if (item != null && item instanceof GalleryItem) {
                    try {
                        GalleryItem ai = (GalleryItem) item;
                        ai.selected = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (gridFragment != null) {
                gridFragment.notifyAdapter();
            }
        }
    }

    /**
     * Order matters here. saveLastDates reads albumItems, so it runs before each item is recycled
     * and the list is cleared and set to null.
     */
    private void exitAlbum() {
        Logger.e("finish");

        if (ImageSaver.getExistingInstance() != null) ImageSaver.getExistingInstance().removeListener(saveListener);

        saveLastDates();

        if (albumItems != null) {
            for (int i = 0; i < albumItems.size(); i++) {
                albumItems.get(i).recycle();
            }
            albumItems.clear();
            albumItems = null;
        }

        if (editFragment != null) {
            editFragment.release();
            editFragment.close();
            editFragment = null;
        }

        // The grid's views and state are released, but the fragment reference is kept.
        if (gridFragment != null) {
            gridFragment.releaseViews();
            gridFragment.onClearState();
        }

        Glide.get(getApplicationContext()).clearMemory();
        Glide.get(getApplicationContext()).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);

        if (ImageSaver.getExistingInstance() != null)
            ImageSaver.getExistingInstance().removeListener(saveListener);

        if (folderList != null) folderList.clear();

        // The shared loader is cancelled so that a running load stops before the activity
        // finishes.
        if (albumLoader != null) albumLoader.cancel();

        // The editor's temporary files are removed on a separate thread.
        deleteEditTempFiles();

        // A pick-mode caller gets RESULT_CANCELED. The slide-down exit animation is used only
        // outside pick mode.
        if (pickMode) setResult(RESULT_CANCELED);
        finish();
        if (!pickMode)
            overridePendingTransition(0, R.anim.slide_down_album);
    }

    private ImageSaver.SaveListener saveListener = new ImageSaver.SaveListener() {
    };

    @Override
    protected void onDestroy() {
        Logger.e("onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onClickView(View v) {
        // Clicks are dropped while the loading spinner or the delete overlay is visible. A click
        // that gets through first dismisses a showing guide, then runs the button's own action.
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (isGuideVisible()) {
            guideFragment.dismiss();
            guideShowing = false;
        }

        switch (v.getId()) {
            case R.id.btn_album_cancel:
                handleBackPressed();
                break;

            case R.id.btn_album_delete:
                deleteSelectedItems();
                break;

            case R.id.layout_folder:
                // Of these buttons, only the folder toggle is held to the click interval here.
                if (!canClick())
                    return;

                toggleFolderSheet();
                break;

            default:
                break;
        }
    }

    public void deleteSelectedItems() {
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (albumItems == null) {
            return;
        }
        // When the detail pager is showing, its current page is removed from the pager and marked
        // selected, so the task deletes it together with any items still selected in the grid.
        if (isDetailVisible()) {
            FlexibleItem item = detailFragment.removeCurrentItem();

            if(item != null && item instanceof GalleryItem)
                ((GalleryItem) item).selected = true;
        }

        // Building the task shows the progress overlay at once. That overlay blocks taps, clicks
        // and another delete until refreshAfterDelete hides it.
        DeleteImagesTask deleteTask = new DeleteImagesTask();
        deleteTask.execute(new Void[]{});
    }

    protected void showUpdateDialog() {
    }

    public void reselectOnNextBack() {
        // Only arms reselectOnBack, which the next back press consumes.
        reselectOnBack = true;
    }

    /**
     * Hides the overlay and the delete button, then rebuilds the grid. If the detail pager is
     * showing and the delete emptied its list, the editor and pager are closed and
     * handleBackPressed runs once more before the empty view appears. Otherwise the grid leaves
     * selection mode and gets albumItems. An empty result follows the same rule as
     * bindLoadedItems: a named folder keeps an empty grid with its name, and the all-folders entry
     * clears the grid.
     */
    private void refreshAfterDelete() {
        if (progressLayout != null)
            progressLayout.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.GONE);

        if (isDetailVisible()) {
            ArrayList<FlexibleItem> list = detailFragment.getDataList();
            if (list == null || list.size() == 0) {
                if (isEditVisible()) {
                    editFragment.close();
                }
                if (isDetailVisible()) {
                    detailFragment.close();
                }
                handleBackPressed();

                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (folderName != null && !folderName.equals(MediaLoader.allAlbumName)) {
                    if (gridFragment != null) {
                        gridFragment.setSelectionMode(false);
                        gridFragment.setItems(albumItems);
                        showFolderName();
                    }
                } else {
                    if (gridFragment != null)
                        gridFragment.clearItems();
                }
            } else {
                if (gridFragment != null) {
                    gridFragment.setSelectionMode(false);
                    gridFragment.setItems(albumItems);
                    showFolderName();
                }
            }
        } else {
            boolean isEmpty;
            isEmpty = this.albumItems.size() < 1;

            if (isEmpty) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (folderName != null && !folderName.equals(MediaLoader.allAlbumName)) {
                    if (gridFragment != null) {
                        gridFragment.setSelectionMode(false);
                        gridFragment.setItems(albumItems);
                        showFolderName();
                    }
                } else {
                    if (gridFragment != null)
                        gridFragment.clearItems();
                }
            } else {
                if (gridFragment != null) {
                    gridFragment.setSelectionMode(false);
                    gridFragment.setItems(albumItems);
                    showFolderName();
                }
            }
        }

        // Glide's memory cache is cleared after the grid has been given the new list.
        Glide.get(this).clearMemory();
    }

    protected void showFolderName() {
        this.folderTextView.setText(folderName);
    }

    /**
     * A second call while the sheet is up dismisses it. Otherwise the folder list is loaded on
     * first use, and the sheet is shown at once. The open fragment gets the folders from the
     * loader callback when loading finishes.
     */
    public void toggleFolderSheet() {

        if (isGuideVisible()) {
            guideFragment.dismiss();
            guideShowing = false;
        }

        if (gridFragment == null) {
            return;
        }

        if (folderList == null) {
            folderList = new ArrayList<AlbumItem>();
        }

        if (isFolderListVisible() && bottomSheet != null) {
            bottomSheet.dismissSheet();
            return;
        }

        if (folderList.size() == 0) {
            if (albumLoader == null) {
                albumLoader = new MediaLoader(this);
            }

            // Folder entries are loaded as VIDEOS when fromVideo is set or firstLoad is false.
            // They are loaded as IMAGES only for an image album while firstLoad is still true.
            albumLoader.setItemClass(AlbumItem.class).setTarget(folderList)
                    .setMediaType(fromVideo || !firstLoad ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES)
                    .setListener(new MediaLoader.OnLoadListener() {
                @Override
                public void onLoaded() {
                    if (loadingBar != null)
                        loadingBar.setVisibility(View.INVISIBLE);

                    if (isFolderListVisible())
                        folderFragment.setFolders(folderList, folderName, fromVideo);

                    // The peek height drops to a fifth of the screen for fewer than three folders.
                    // On a 1920-pixel screen, two folders give 384 pixels and three or more give
                    // 640.
                    if (folderList != null && folderList.size() < 3)
                        bottomSheet.setPeekSheetTranslation((AppConfig.screenSize.y / 5));
                    else
                        bottomSheet.setPeekSheetTranslation(AppConfig.screenSize.y / 3);
                }
            }).load();
        }

        // The sheet is shown before the loader finishes, so showFragment passes the current list,
        // which may still be empty.
        showFragment("frag_folder", false);
    }

    public void setFolder(int idx, String text) {
        Logger.e("name : " + text);
        // The name is stored before the reload because loading, showFolderName and the
        // empty-result handling all read folderName.
        this.folderName = text;
        reloadAlbums(text.equals(MediaLoader.allAlbumName));
    }

    @Override
    protected void onRotationProgress(int angle, int rotateAngle, int appliedProgress, float progress, boolean isTick) {

        // Only tick updates are forwarded. The progress goes to the editor when it is showing and
        // to every grid cell.
        if (isTick) {
            if (isEditVisible()) {
                editFragment.setRotationAnimated(progress);
            }
            if (gridFragment != null) {
                gridFragment.rotateItems(progress);
            }
        }
    }

    protected boolean isDetailVisible() {
        // The pending flag covers the gap between commitAllowingStateLoss, which the fragment
        // manager runs later, and the fragment becoming visible. The folder and edit checks below
        // use the same pattern.
        return (detailFragment != null && (detailFragment.isVisible() || detailPending));
    }

    private boolean isFolderVisible() {
        return (folderFragment != null && (folderFragment.isVisible() || folderShowing));
    }

    /**
     * Codes mapped from the tag strings at the start of showFragment. An unknown tag maps to -1
     * and falls to the default branch, which does nothing.
     */
    private static final int FRAGMENT_EDIT = 0;
    private static final int FRAGMENT_FOLDER = 1;
    private static final int FRAGMENT_GUIDE = 2;
    private static final int FRAGMENT_DETAIL = 3;

    protected void showFragment(String tag, boolean isPaster) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        int fragment = -1;
        switch (tag) {
            case "frag_edit":
                fragment = FRAGMENT_EDIT;
                break;
            case "frag_folder":
                fragment = FRAGMENT_FOLDER;
                break;
            case "frag_guide":
                fragment = FRAGMENT_GUIDE;
                break;
            case "frag_album_detail":
                fragment = FRAGMENT_DETAIL;
                break;
        }

        switch (fragment) {
            case FRAGMENT_EDIT:
                // The editor is created once and kept. Later calls only show it again if hidden,
                // then apply the current orientation and mark it as showing.
                if (editFragment == null) {
                    editFragment = new EditFragment();

                    // Its arguments tell the editor it was opened from the album, and whether this
                    // is a first use, a camera launch or a video album.
                    Bundle args = new Bundle();
                    args.putBoolean("isFromAlbum", true);
                    args.putBoolean("isFirstUse", firstUse);
                    args.putBoolean("isFromCamera", fromCamera);
                    args.putBoolean("isFromVideo", fromVideo);
                    editFragment.setArguments(args);

                    ft.replace(R.id.ly_edit, editFragment, tag);

                    ft.commitAllowingStateLoss();
                } else {

                    if (editFragment.isHidden()) {
                        ft.show(editFragment);
                        ft.commitAllowingStateLoss();
                    }
                }

                editFragment.setRotation(orientation);

                if(detailFragment != null)
                    editFragment.showIfVisible();

                editShowing = true;
                break;

            case FRAGMENT_FOLDER:
                // Bottom layout
                folderFragment = new FolderListFragment();
                folderFragment.show(ft, R.id.bottomsheet);
                folderFragment.setFolders(folderList, folderName, fromVideo);
                folderShowing = true;

                // A scaleY of -1 flips the folder arrow while the sheet is open.
                if (folderArrow != null)
                    folderArrow.setScaleY(-1f);
                bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout layout) {
                        folderShowing = false;
                        if (folderArrow != null) folderArrow.setScaleY(1f);

                        if (folderFragment != null) {
                            folderFragment.onSheetDismissed();
                        }
                    }
                });
                break;

            case FRAGMENT_GUIDE:
                // The guide is built only once per activity instance. Later calls with this tag do
                // nothing.
                if (guideFragment == null) {

                    final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.ly_fragment_guide);

                    guideFragment = new GuideFragment();
                    guideFragment.setOnGuideListener(new GuideFragment.OnGuideListener() {
                        @Override
                        public void onGuideFinished(boolean shownNextGuide) {
                            if (guideLayout != null) {
                                guideLayout.setVisibility(View.GONE);
                            }
                            // The guide's own view takes the tap before the overlay's touch
                            // handler, so a tap ends the guide here the same way.
                            if (shownNextGuide && guideFragment.dismiss()) guideShowing = false;
                        }
                    });
                    guideFragment.setGuideType(GuideFragment.GuideType.ALBUM_CHOOSE_DIRECTORY);

                    guideLayout.setVisibility(View.VISIBLE);
                    // The overlay swallows every touch. The first touch that dismisses the guide
                    // also removes this listener.
                    guideLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (guideFragment != null && guideFragment.dismiss()) {
                                guideShowing = false;
                                guideLayout.setOnTouchListener(null);
                            }
                            return true;
                        }
                    });
                    // commitNow attaches the guide synchronously, unlike the other overlays, which
                    // are committed for later.
                    getSupportFragmentManager().beginTransaction().replace(R.id.ly_fragment_guide, guideFragment, tag).commitNowAllowingStateLoss();
                    guideShowing = true;
                }
                break;

            case FRAGMENT_DETAIL:
                // The pager gets its own copy: it clears its list when destroyed.
                detailFragment = new AlbumDetailFragment();
                detailFragment.setData(new ArrayList<FlexibleItem>(albumItems), activePosition);
                // Selecting a page opens or refreshes the editor for it. The path, a file Uri and
                // the id are published through AppConfig before showFragment runs.
                detailFragment.setPageListener(new AlbumDetailFragment.PageListener() {
                    @Override
                    public void onItemSelected(boolean isImage, int id, String title, String path, String dateAdded, int position) {
                        activePosition = position;
                        AppConfig.editImagePath = path;
                        AppConfig.photoUri = path != null ? Uri.fromFile(new File(path)) : null;
                        AppConfig.albumImageId = id;
                        showFragment("frag_edit", false);
                    }

                    @Override
                    public void onImageLoaded(int position, android.graphics.Bitmap bitmap, GalleryItem item) {
                        // the shown page is what the editor works on
                        if (editFragment != null && position == activePosition) editFragment.onBitmapLoaded(bitmap);
                    }
                });
                ft.add(R.id.ly_video_album_detail, detailFragment, tag);
                ft.commitAllowingStateLoss();
                // detailPending is set right after the commit is queued, so isDetailVisible is
                // already true on the next check.
                detailPending = true;
                break;

            default:

                break;
        }
    }

    private boolean editShowing = false;
    protected EditFragment editFragment = null;
    private boolean folderShowing = false;
    protected FolderListFragment folderFragment = null;

    protected boolean isEditVisible() {
        // editShowing covers the time between commit and visibility. It is cleared when back
        // leaves the editor.
        return (editFragment != null && (editFragment.isVisible() || editShowing));
    }

    protected boolean isFolderListVisible() {
        return (folderFragment != null && (folderFragment.isVisible() || folderShowing));
    }

    /**
     * Only the first item whose path equals AppConfig.editImagePath gets the new date. Nothing changes
     * in the list when editImagePath is null.
     */
    public void updateImageDate(long ms) {

        if (AppConfig.editImagePath != null) {
            for (int i = 0; i < albumItems.size(); i++) {
                FlexibleItem item = albumItems.get(i);
                if (item instanceof GalleryItem) {
                    GalleryItem ai = (GalleryItem) item;
                    // Paths are compared as exact strings, and the search stops at the first
                    // match.
                    if (ai.path.equals(AppConfig.editImagePath)) {
                        ai.dateTaken = String.valueOf(ms);
                        Logger.e("data update!!!! " + ms);
                        break;
                    }
                }
            }

            if (gridFragment != null) {
                gridFragment.notifyAdapter();
            }
        }
        // The detail pager is notified even when no edit path is set.
        if (isDetailVisible()) {
            detailFragment.notifyDataChanged();
        }

        Logger.e("");
    }

    /**
     * The file list is taken on the calling thread. Deletion then runs on a new thread that holds
     * the activity's monitor, so two calls delete their files one after the other instead of
     * interleaving.
     */
    private void deleteEditTempFiles() {
        File dir = new File(getFilesDir() + "/albumEdit");

        if (dir != null && dir.exists() && dir.isDirectory()) {

            final File[] files = dir.listFiles();

            if (files != null && files.length > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (AlbumBaseActivity.this) {
                            for (File file : files) {
                                if (file != null && file.exists()) {
                                    Logger.e("delete : " + file.getName());
                                    file.delete();
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    private boolean isGuideVisible() {
        return (guideFragment != null && (guideFragment.isVisible() || guideShowing));
    }

    protected void startStorageWatch() {
    }

    /**
     * Runs the deletion off the main thread and reports progress in degrees for the wheel. Its
     * constructor runs on the creating thread, where it resets the wheel to 0 and shows the
     * overlay immediately.
     */
    private class DeleteImagesTask extends BaseAsyncTask<Void, Integer, Void> {

        public DeleteImagesTask() {
            if (progressWheel != null)
                progressWheel.setProgress(0);

            if (progressLayout != null)
                progressLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Only GalleryItems whose selected flag is set are collected. That flag is toggled by taps
         * in onItemClick, or set on the detail item by deleteSelectedItems.
         */
        @Override
        protected Void doInBackground(Void... params) {
            /*
            [STEP 1]
            Filter out the items marked as 'remove target'.
            Removal candidates -> List<GalleryItem> removeCandidates
             */
            ArrayList<GalleryItem> removeCandidates = new ArrayList<>();
            for (int i = 0; i < albumItems.size(); i++) {
                FlexibleItem item = albumItems.get(i);
                if(item instanceof GalleryItem){
                    GalleryItem ai = (GalleryItem) item;
                    if (ai.selected) {
                        removeCandidates.add(ai);
                    }
                }
            }
            /*
            [STEP 2]
            Request to remove removeCandidates and update progress.
            After that, remove each item and, where needed, its section header.
             */
            float progress360 = 360f / removeCandidates.size();

            for (int i = 0; i < removeCandidates.size(); i++) {
                GalleryItem item = removeCandidates.get(i);
                // Items with reserved ids are skipped.
                if (item.id == -99 || item.id == -999)
                    continue;

                try {
                    // Remove it
                    Uri imageUri = ContentUris.withAppendedId(
                            MediaStore.Files.getContentUri("external"), item.id);
                    // The item is deleted through the content resolver on the MediaStore Files Uri
                    // for its id, then observers of that Uri are notified.
                    getContentResolver().delete(imageUri, null, null);
                    getContentResolver().notifyChange(imageUri, null);

                    // Update progress
                    try{
                        int currentProgress = (int) (i * progress360);
                        publishProgress(currentProgress);
                    } catch (Exception e) {
                        Logger.e("content remove progress update error : " + e.getLocalizedMessage());
                    }

                    // Remove the item and, if it stands alone, its header
                    int idx = albumItems.indexOf(item);
                    final int sectionId = item.getSectionId();
                    while (true) {
                        idx++;
                        if (idx < albumItems.size()) {
                            FlexibleItem next = albumItems.get(idx);
                            if (next instanceof SectionItem) {
                                SectionItem section = (SectionItem) next;
                                if (section.getSectionId() != sectionId && section.getSectionId() != 0
                                        || !section.isHeader()) {
                                    continue;
                                }
                                if (albumItems.size() > idx + 1
                                        && ((SectionItem) albumItems.get(idx + 1)).getSectionId() == sectionId) {
                                    Collections.swap(albumItems, idx, idx + 1);
                                    idx = idx + 1;
                                    continue;
                                }
                                if (idx - 2 >= 0
                                        && (idx - 2 < 0
                                            || ((SectionItem) albumItems.get(idx - 2)).getSectionId() == sectionId)) {
                                    continue;
                                }
                                albumItems.remove(section);
                            }
                        }
                        albumItems.remove(item);
                        break;
                    }

                } catch (Exception e) {}
            }

            // When every item is gone, the folder entry named folderName is removed from the
            // folder list.
            if (albumItems.size() == 0 && folderList != null) {
                for (int i = 0; i < folderList.size(); i++) {
                    if (folderList.get(i).getName().equals(folderName)) {
                        folderList.remove(i);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread for each publishProgress call and sets the wheel to that
            // degree value.
            progressWheel.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // refreshAfterDelete changes views, so it is posted to the UI thread when this
            // callback is not already running there.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAfterDelete();
                    }
                });
            } else {
                refreshAfterDelete();
            }
        }
    }
}
