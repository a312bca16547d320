/*
 * Shows one photo on a GPU texture view and lets the user preview filters, bake the chosen filter
 * into the pixels, and save, share or delete the result. Decoding runs off the main thread through
 * RxJava in loadImageStream, which fills the shared static AppConfig.editBitmap. The handler hands
 * that bitmap to the renderer once the surface reports ready, so the decode and the surface may
 * finish in either order. Save results arrive through ImageSaver callbacks and handler message
 * 4000. Work asked for before the view exists is parked in preloadUri, needsLayout or
 * pendingResult and replayed later.
 */
package com.cysavan.android.gpulumera.editor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DisposableObserver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.base.TypefaceBaseFragment;
import com.cysavan.android.gpulumera.camera.BaseCameraActivity;
import com.cysavan.android.gpulumera.core.CameraFilterManager;
import com.cysavan.android.gpulumera.core.ImageSaver;
import com.cysavan.android.gpulumera.core.StorageUtils;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.filter.LayoutHelper;
import com.cysavan.android.gpulumera.filter.fragment.BaseFilterFragment;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.AlbumBaseActivity;
import com.cysavan.android.gpulumera.gallery.AlbumDetailFragment;
import com.cysavan.android.gpulumera.gallery.RecyclerGridFragment;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.render.RenderMode;
import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.android.engine.view.GpuRenderer;
import com.elvaren.android.filter.manager.BeautyFilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ActivityHost;
import com.elvaren.base.anim.builder.AnimationBuilder;
import com.elvaren.base.anim.builder.AnimationType;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.util.EditHandler;
import com.elvaren.base.util.ImageCleaner;
import com.elvaren.base.util.ViewUtils;
import com.elvaren.base.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits one image: it shows the image on the GPU renderer, applies filters through
 * FilterEditFragment, saves through ImageSaver, and shares or deletes the result. The working
 * bitmap is the static AppConfig.editBitmap, which many paths here recycle or replace, so
 * every use first checks it for null and isRecycled().
 */
public class EditFragment extends TypefaceBaseFragment implements ImageSaver.SaveCallback {
    private RelativeLayout rootLayout;
    protected GpuRenderer gpuView;
    /**
     * Receives messages from the GL view, which gets this handler in initViews, and from
     * ImageSaver, which is built with it. Message 806 reveals the view, 4000 finishes a save, 5859
     * marks the surface ready and 5863 asks for a GC. releaseViews sets this field to null, so
     * only the paths that check it for null are covered after the view is destroyed.
     */
    private EditHandler handler = new EditHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Acts only in the main editor: it hides the progress bar, and 100 ms later
                // showGpuView makes the GL view visible, which happens only for album images.
                case 806:
                    if (mainEditor)
                        hideProgressAndRefresh();
                    break;
                case 4000:
                    // image saved, msg.obj holds the date taken
                    if (modeListener != null) modeListener.onExit();
                    if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
                        ((ActivityAlbum) getActivity()).updateImageDate((Long) msg.obj);
                    }
                    // msg.obj must be a Long, and its string form becomes AppConfig.editSaveTime.
                    AppConfig.editSaveTime = "" + (Long) msg.obj;
                    // After a save nothing is pending. Clearing applied and setting hasSaved means
                    // the next handleBack takes the plain close path instead of swallowing the
                    // press as unsaved.
                    applied = false;
                    hasSaved = true;
                    AppConfig.isEditSaved = true;
                    saving = false;
                    hideGpuView();
                    showToast(getString(R.string.saved), 700, true);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // shareCurrent sets shareAfterSave when it had nothing saved to share yet. The
                    // share runs here once, and the flag is cleared so a later save does not share
                    // again.
                    if (shareAfterSave) {
                        shareImage();
                        shareAfterSave = false;
                    }
                    break;
                // Covers the case where the decode finished before the surface existed. imageReady
                // says a bitmap was loaded, and gpuDataSet false says it was not yet given to the
                // renderer, so the bitmap is pushed now. When the surface comes first,
                // applyPreview or the load observers push it instead.
                case 5859:
                    Logger.e("gpuimage surface changed");
                    surfaceReady = true;
                    if (gpuView != null && !gpuDataSet && imageReady) {
                        Logger.e("gpuimage set data " + (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()));
                        if (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()) {
                            gpuDataSet = true;
                            gpuView.setImage(AppConfig.editBitmap, handler, new FilterShader(new BaseFilter()), RenderMode.NORMAL, false, false);
                            // Non-album images fade in at once. Album images keep the alpha 0 set
                            // in initViews until showGpuView or the touch path reveals them.
                            if (!fromAlbum) {
                                ((View) gpuView).setAlpha(1f);
                                ((View) gpuView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                            }
                        }
                        // A secondary editor, or a first use opened with a navFunction, runs its
                        // start action here. applyInitialAction returns early once readyToShow is
                        // set, so repeated surface messages do not repeat it.
                        if (!mainEditor || firstUse)
                            applyInitialAction();
                    }
                    break;
                // 5863 only triggers ImageCleaner.runGc and touches no state.
                case 5863:
                    ImageCleaner.runGc();
                    break;
            }

        }
    };
    private RelativeLayout bottomLayout;
    private RelativeLayout bottomOkLayout;
    private ProgressBar progressBar;
    protected CameraFilterManager filterManager;
    /**
     * True once the current bitmap was passed to gpuView.setImage. hideGpuView and releaseGpuView
     * clear it, so the next surface message or load pushes an image again.
     */
    private boolean gpuDataSet;
    private LetterSpacingTextView filterText;
    private LetterSpacingTextView shareLabel;
    private LetterSpacingTextView deleteText;
    private boolean fromAlbum;
    /**
     * Set by handler message 5859 and never cleared here. Loads use it to decide whether they may
     * call setImage directly or must wait for that message.
     */
    private boolean surfaceReady;
    private RelativeLayout filterContainer;
    private boolean deleteConfirmShown;
    private ScaleRotateImageView contentInfoButton;
    private float rotation;
    public EditorHost editorHost;
    private boolean layoutDone;
    private Uri lastSavedUri;
    private LetterSpacingTextView deleteConfirmText;
    private ScaleRelativeLayout cancelButton;
    private ScaleRelativeLayout okButton;
    private ScaleRelativeLayout deleteButton;
    private ScaleRelativeLayout filterButton;
    private ScaleRelativeLayout shareButton;
    private boolean animating;
    private RelativeLayout deleteConfirmLayout;
    private TextView toastView;
    private Animation fadeOutAnimation;
    /**
     * Set by deleteCurrentImage for non-album images. The next handleBack in the main editor
     * closes child fragments, calls release and returns false.
     */
    private boolean releaseOnBack;
    /**
     * Registered in initFilterManager and removed in onDestroy and release. A selection only swaps
     * the preview shader through onFilterChanged; a reset just re-renders.
     */
    private BeautyFilterManager.OnFilterChangedListener filterListener = new BeautyFilterManager.OnFilterChangedListener() {
        @Override
        public void onFilterSelected(FilterShader shader, FilterVo item, boolean selectChanged) {
            onFilterChanged(shader, item, selectChanged);

        }

        @Override
        public void onFilterReset() {
            if (gpuView != null)
                gpuView.requestRender();
        }
    };
    /**
     * Rebuilt each time showFragment opens "frag_filter"; set to null only by closeFragments.
     */
    private FilterEditFragment filterFragment = null;
    private GuideFragment guideFragment = null;
    private boolean guideShowing;
    private BitmapDrawable randomIcon = null;
    private boolean imageLoaded = false;
    private String navFunction;
    private boolean experienceMode = false;
    private ImageView okIcon;
    private LetterSpacingTextView experienceText;
    private boolean fromCamera;
    private boolean fromVideo;
    /**
     * Filled from the first bitmap that arrives while it is still null, and never reset here, so
     * later loads leave it unchanged.
     */
    private int[] previewSize;
    private boolean smallImage;
    private LayoutHelper layoutHelper;
    private boolean resumeShare = false;
    private boolean videoShare;
    private Uri videoUri;
    private ModeListener modeListener;
    /**
     * Starts true so the first onViewCreated lays out. showIfVisible sets it again when it has to
     * wait for a created or unhidden view.
     */
    private boolean needsLayout = true;
    /**
     * pendingResult, pendingUri and pendingHasBitmap keep a save result that came in before the
     * view was created; onLayoutReady replays it through onResultReady.
     */
    private boolean pendingResult;
    private Uri pendingUri;
    private boolean pendingHasBitmap;
    private boolean reloadPending;
    private int[] imageSize;
    /**
     * Guard for applyInitialAction. It turns true once a bitmap, the GL view and both load flags
     * are ready, or for a secondary editor once the surface has data. release and close clear it.
     */
    private boolean readyToShow;
    private Runnable cancelAction;
    private ImageSaver imageSaver;
    private View rootView;
    /**
     * Defaults to true; setMainEditor switches the fragment into the secondary-editor paths used
     * by saving, sharing and back handling.
     */
    private boolean mainEditor = true;
    /**
     * Set by the filter panel's ready callback and cleared when the panel closes or a filter is
     * applied. It makes isFilterShowing true before the panel is visible.
     */
    private boolean filterReady;
    /**
     * True between baking a filter (onFilterApplied) and the next save or back; handleBack uses it
     * to release the GPU image and return to the pager.
     */
    private boolean applied;
    private boolean saving;
    /**
     * Gates onViewClicked in the main editor. It is cleared when setImageUri starts a load and set
     * by onImageLoaded, onBitmapLoaded, setVideoUri or a video start in onViewCreated.
     */
    private boolean imageReady;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Logger.e("");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every argument is optional with a default. isFirstUse is read only when a navFunction
        // was passed, since applyInitialAction and the handler use firstUse only on that path.
        if (getArguments() != null) {
            fromAlbum = getArguments().getBoolean("isFromAlbum", false);
            navFunction = getArguments().getString("navFunction", null);
            fromCamera = getArguments().getBoolean("isFromCamera", false);
            fromVideo = getArguments().getBoolean("isFromVideo", false);
            if (navFunction != null) {
                firstUse = getArguments().getBoolean("isFirstUse");
            }
        }
        // For album images hasSaved starts true, because the file already exists and back should
        // not treat it as an unsaved edit.
        resetState();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root stays invisible after inflation; showLayout makes it visible once showIfVisible
        // finds the fragment created and shown.
        View view = inflater.inflate(R.layout.layout_edit_fragment, container, false);
        layoutHelper = LayoutHelper.getInstance(getContext());
        screenWidth = AppConfig.screenSize.x;
        initViews(view);
        layoutBottomBar();
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.e("testt 5 " + needsLayout);
        // showIfVisible may have run before the view existed and left needsLayout set. It is
        // replayed here and cleared so onHiddenChanged does not repeat it.
        if (needsLayout) {
            showIfVisible();
            needsLayout = false;
        }
        // A video opened from outside the camera has no bitmap load to set imageReady, so clicks
        // are unlocked here.
        if (!fromCamera && fromVideo)
            imageReady = true;
        // setImageUri stores the URI in preloadUri when called before the view existed; the load
        // starts now that viewCreated holds.
        if (preloadUri != null) {
            Logger.e("mRequestPreLoadingUri setImage!!");
            setImageUri(preloadUri);
        }
        Logger.e("testt 6");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e("");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.e("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e("");
        // resumeShare is set when a secondary editor launched a share. Coming back from the share
        // app runs handleBack and skips refreshState, so the editor closes.
        if (resumeShare) {
            handleBack();
            return;
        }
        // A share queued behind a save does not survive a pause and resume; the flag is dropped
        // here.
        if (shareAfterSave) {
            shareAfterSave = false;
        }
        refreshState();
    }


    @Override
    public void onPause() {
        Logger.e("");
        super.onPause();
    }


    @Override
    public void onStop() {
        Logger.e("");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.e("");
        // Detaches this fragment's listeners from the filter manager; filterManager exists only
        // after the filter panel was opened once.
        if (filterManager != null) {
            filterManager.removeFilterListener(filterListener);
            filterManager.clearReadyListener();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.e("");
        releaseViews();
        super.onDestroyView();
    }

    /**
     * Drops the handler and GL view references before the views are released. Later code reaches
     * them only through null checks such as hideProgressAndRefresh.
     */
    private void releaseViews() {
        handler = null;
        gpuView = null;
        ViewUtils.releaseView(rootView);
        ImageCleaner.runGc();
    }

    @Override
    public void onDetach() {
        Logger.e("");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e("" + hidden + " " + (AppConfig.editBitmap != null) + " " + (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()));
        // On show, the root is hidden and laid out again through showIfVisible; album pages
        // relayout every time, other sources only when needsLayout is set. On hide, a non-album
        // editor pauses rendering and the bottom bar fades out.
        if (!hidden) {
            if (rootView != null) {
                rootView.setVisibility(View.INVISIBLE);
            }
            if (needsLayout || fromAlbum) {
                showIfVisible();
                needsLayout = false;
            }
        } else {
            if (!fromAlbum) {
                if (gpuView != null)
                    gpuView.pauseRender();
            }
            hideBottomBar();
        }
    }

    private boolean savePending = false;
    private boolean firstUse = false;


    /**
     * Lays out only when the view exists and the fragment is not hidden; otherwise it sets
     * needsLayout and onViewCreated or onHiddenChanged calls it again. An album entry opened with
     * a navFunction also starts the background image load before showLayout.
     */
    public void showIfVisible() {
        if (!viewCreated) {
            needsLayout = true;
            return;
        }

        if (isHidden()) {
            needsLayout = true;
            return;
        }

        resetState();
        Logger.e("mLayoutWidth : mLayoutWidth : " + screenWidth + " " + (AppConfig.editBitmap != null) + " " + (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()));
        if (fromAlbum && navFunction != null) {
            startLoadExternal();
        }
        showLayout();

    }

    /**
     * Clears the per-showing flags. layoutDone false lets showLayout run again, and reloadPending
     * is cleared, which isReloadPending reports.
     */
    private void resetState() {
        shareAfterSave = false;
        layoutDone = false;
        if (fromAlbum) {
            hasSaved = true;
        } else {
            hasSaved = false;
        }
        reloadPending = false;
    }

    /**
     * Hides the progress at once and shows the GL view 100 ms later; with the handler already
     * released, only the progress is hidden.
     */
    private void hideProgressAndRefresh() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuView();
                }
            }, 100);
        }
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }


    private void initViews(View view) {
        // Without an activity nothing is bound, so every view field and imageSaver stay null.
        if (getActivity() == null) {
            Logger.e("start get acitivity is null");
            return;
        }

        Logger.e("start");
        // The saver shares this fragment's handler, so anything it posts there reaches
        // handleMessage above.
        imageSaver = new ImageSaver(getActivity(), handler);
        rootView = view;
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_save);
        progressBar.setVisibility(View.GONE);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.ly_root);
        gpuView = (GLTextureBase) rootView.findViewById(R.id.surfaceView);
        ((View) gpuView).setVisibility(View.VISIBLE);
        ((View) gpuView).setAlpha(0);
        ((GLTextureBase) gpuView).setHandler(handler);
        // An overlay that takes touches meant for the image, feeding gestures to GestureHandler.
        touchView = rootView.findViewById(R.id.layout_touch);
        // Touches are ignored while the progress bar shows. On ACTION_UP after a long press,
        // onShowPress has set touchHandled and swapped in a plain shader, so applyFilter(false,
        // false) restores the filter. Album pages consume the touch only while the GL view is
        // fully visible and otherwise return the detector's result; other sources consume every
        // touch.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                    return false;
                try {
                    boolean ret = gestureDetector.onTouchEvent(event);
                    Logger.e("reval " + ret + " " + event.getAction());
                    if (fromAlbum) {

                        if (touchHandled && event.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (filterManager != null)
                                filterManager.applyFilter(false, false);
                            touchHandled = false;
                        }

                        if (gpuView != null && ((View) gpuView).getAlpha() == 1.f && ((View) gpuView).getVisibility() == View.VISIBLE) {
                            return true;
                        }
                    } else {
                        if (touchHandled && event.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (filterManager != null)
                                filterManager.applyFilter(false, false);
                            touchHandled = false;
                        }
                        return true;
                    }
                    return ret;
                } catch (Exception e) {
                    return false;
                }

            }
        });
        // GestureHandler turns taps, long presses and flings on the overlay into back, preview and
        // filter-switch actions.
        gestureDetector = new GestureDetector(getActivity(), new GestureHandler());
        // Replaces the field default of 120 pixels with the dimension resource; onFling compares
        // the finger travel against it.
        swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);

        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom);
        contentInfoButton = (ScaleRotateImageView) rootView.findViewById(R.id.btn_content_info);
        contentInfoButton.setOnClickListener(this);

        bottomOkLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom_ox);
        cancelButton = (ScaleRelativeLayout) bottomOkLayout.findViewById(R.id.btn_edit_cancel);
        okButton = (ScaleRelativeLayout) bottomOkLayout.findViewById(R.id.btn_edit_ok);
        okIcon = (ImageView) okButton.findViewById(R.id.iv_edit_ok);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        randomIcon = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pic_icon_random);
        randomIcon.setGravity(Gravity.CENTER);

        filterButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_filter);
        filterButton.setOnClickListener(this);
        deleteButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_delete);
        deleteButton.setOnClickListener(this);
        shareButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_share);
        shareButton.setOnClickListener(this);

        filterText = (LetterSpacingTextView) filterButton.findViewById(R.id.ro_edit_filter);
        deleteText = (LetterSpacingTextView) deleteButton.findViewById(R.id.ro_edit_delete);
        shareLabel = (LetterSpacingTextView) shareButton.findViewById(R.id.ro_edit_share);

        deleteConfirmLayout = (RelativeLayout) rootView.findViewById(R.id.layout_confirm_delete);
        deleteConfirmText = (LetterSpacingTextView) deleteConfirmLayout.findViewById(R.id.tv_edit_delete_check);
        layoutHelper.applyFont(Fonts.filterFont, R.dimen.di_12, new TextView[]{deleteConfirmText});

        filterContainer = (RelativeLayout) rootView.findViewById(R.id.ly_edit_filter_fragment);

        experienceText = (LetterSpacingTextView) rootView.findViewById(R.id.tv_filter_experience);
        layoutHelper.applyFont(Fonts.filterFont, R.dimen.di_11, new TextView[]{experienceText});

        layoutButtons();

        toastView = (TextView) rootView.findViewById(R.id.tv_edit_toast);
        layoutHelper.applyToastStyle(toastView);

        layoutHelper.applyFont(Fonts.filterFont, R.dimen.bottom_menu_default_font_size, new TextView[]{deleteText, filterText, shareLabel});

        // On screens where LayoutHelper asks for resizing, each bottom label gets the same scaled
        // gap between text and icon.
        if (layoutHelper.needsResize()) {
            deleteText.setCompoundDrawablePadding((int) layoutHelper.getDimension(R.dimen.bottom_btn_drawable_padding));
            filterText.setCompoundDrawablePadding((int) layoutHelper.getDimension(R.dimen.bottom_btn_drawable_padding));
            shareLabel.setCompoundDrawablePadding((int) layoutHelper.getDimension(R.dimen.bottom_btn_drawable_padding));
        }
    }

    /**
     * Sizes the bars from AppConfig. With a bottom area of 300 px and a menu of 100 px, the button
     * row and the delete confirmation both get 200 px. The OK button starts half the screen wide,
     * invisible and gone, until animateDeleteConfirm or animateFilterButton shows it.
     */
    private void layoutBottomBar() {
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
            params.height = AppConfig.bottomAreaHeight - AppConfig.bottomMenuHeight;
            bottomLayout.setLayoutParams(params);
        }

        if (bottomOkLayout != null) {
            ViewGroup.LayoutParams params = bottomOkLayout.getLayoutParams();
            params.height = AppConfig.bottomMenuHeight;
        }

        if (okButton != null) {
            okButton.getLayoutParams().width = AppConfig.screenSize.x / 2;
            okButton.setAlpha(0);
            okButton.setVisibility(View.GONE);
        }

        if (deleteConfirmLayout != null) {
            ViewGroup.LayoutParams params = deleteConfirmLayout.getLayoutParams();
            params.height = AppConfig.bottomAreaHeight - AppConfig.bottomMenuHeight;
            deleteConfirmLayout.setLayoutParams(params);
            int inset = 0;
            // isToolbarInset returns true in this class, so inset stays 0 unless a subclass
            // overrides it; otherwise 50 dp is subtracted.
            if (!isToolbarInset()) {
                inset = (int) LayoutHelper.getInstance(getActivity()).dpToPx(50);
            }
            // The confirmation's resting top edge is at the top of the OK bar, which keeps it off
            // screen until animateDeleteConfirm slides it up.
            deleteConfirmLayout.setY(AppConfig.screenSize.y - AppConfig.bottomMenuHeight - inset);
        }
    }

    /**
     * Overridable hook. Returning false shifts the delete confirmation up by 50 dp, here and in
     * animateDeleteConfirm.
     */
    protected boolean isToolbarInset() {
        return true;
    }

    private void shareImage() {

        if (getActivity() == null) return;
        Logger.e("robin : " + lastSavedUri);
        if (lastSavedUri != null) {
            Intent intent = null;

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            Uri uri = lastSavedUri;

            if (lastSavedUri.toString().contains("content://")) {
                uri = lastSavedUri;
            } else {
                uri = toShareableUri(lastSavedUri);
            }

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            try {
                // resumeShare makes onResume close a secondary editor when the user returns from
                // the share target. If no activity can take the intent, a market link opens
                // instead.
                startActivityForResult(intent, 1001);
                resumeShare = !mainEditor;
            } catch (Exception e) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=..."));
                startActivityForResult(i, 1001);
            }
        }
    }

    /**
     * Starts from the host activity when there is one, so results with request code 1001 go to the
     * activity's onActivityResult rather than this fragment's.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Same as shareImage, but for any given path, which always goes through toShareableUri.
     */
    private void shareUri(Uri path) {
        if (getActivity() == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uri = toShareableUri(path);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            startActivityForResult(intent, 1001);
            resumeShare = !mainEditor;
        } catch (Exception e) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=..."));
            startActivityForResult(i, 1001);
        }
    }

    private void shareVideo() {
        // Shares only when setVideoUri gave a URI and set videoShare; the URI is sent unchanged.
        if (getActivity() == null || videoUri == null || !videoShare) return;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        try {
            startActivityForResult(intent, 1001);
            resumeShare = !mainEditor;
        } catch (Exception e) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=..."));
            startActivityForResult(i, 1001);
        }
    }

    /**
     * Copies the file at source's path into the cache as "sharedPicture" plus the extension, so
     * ".png" gives sharedPicture.png. Each call overwrites the previous copy. Any error while
     * copying or closing returns false; a partial file may remain.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean copyToCache(Context context, @NonNull Uri source, @NonNull String extension) {
        boolean result = true;
        String inputFileName = source.getPath();
        String outputFileName = context.getCacheDir() + "/" + "sharedPicture" + extension;

        File file = new File(context.getCacheDir(), "sharedPicture" + extension);

        if (file != null && file.exists()) {
            Logger.e("robin delete old shared file");
            file.delete();
        }

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(inputFileName));
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFileName, false));
            byte[] buf = new byte[1024];

            int read;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((read = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, read);
            }
        } catch (Throwable e) {
            result = false;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                result = false;
            }
        }

        return result;
    }

    private Uri toShareableUri(Uri source) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return source;
        }
        String sdPath = StorageUtils.getSecondaryStoragePath(getActivity());
        boolean isFromSd = source.toString().contains(sdPath);
        Logger.e("robin Nougat file share, is from Sd ? " + isFromSd);
        if (isFromSd) {
            // Only a ".png" ending keeps PNG; every other name is copied as ".jpg".
            String extension = source.toString().endsWith(".png") ? ".png" : ".jpg";
            boolean convertResult = copyToCache(getActivity(), source, extension);

            if (convertResult) {
                source = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(getActivity().getCacheDir(), "/" + "sharedPicture" + extension));
            } else {
                Logger.e("robin fail to create file");
            }
        } else {
            // String.split reads the storage path as a regular expression. When the path does not
            // occur, the whole URI string is the only part and becomes the relative file name.
            String[] paths = source.toString().split(Environment.getExternalStorageDirectory().toString());
            if (paths != null && paths.length > 0) {
                source = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), paths[paths.length - 1]));
            } else {
                Logger.e("robin fail to make content uri");
            }
        }
        Logger.e("robin converted uri : " + source);

        return source;
    }


    /**
     * The main editor on a non-album image just saves. Other cases show progress and set
     * savePending, so onResultReady reloads the album, then mark the edit saved at once.
     */
    private void saveWithProgress() {
        if (!fromAlbum && mainEditor) {
            saveCurrent();
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            savePending = true;
            saveCurrent();
            applied = false;

            AppConfig.isEditSaved = true;
        }
    }

    /**
     * Re-saves into the gallery entry at AppConfig.editImagePath and refreshes lastSavedUri from that
     * path first. The main editor for a non-album image only hides the progress bar here.
     */
    private void saveToGallery() {
        if (AppConfig.editImagePath != null) {
            lastSavedUri = findMediaUri(AppConfig.editImagePath);
        }

        if (!fromAlbum && mainEditor) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            Logger.e("start " + (AppConfig.editBitmap != null && AppConfig.editBitmap.isRecycled()));
            if (AppConfig.editBitmap != null && (AppConfig.editBitmap == null || !AppConfig.editBitmap.isRecycled())) {
                // The save time becomes the date of the entry. A secondary editor also stores it
                // in AppConfig.editSaveTime.
                long saveTime = System.currentTimeMillis();

                Logger.e("datataken : " + saveTime);

                // A secondary editor takes its target from AppConfig.shareUri. It also stores the
                // MediaStore _ID of the existing row for that path in AppConfig.albumImageId.
                if (!mainEditor) {
                    File temp = new File(AppConfig.shareUri.getPath());
                    AppConfig.editImagePath = temp.getPath();
                    AppConfig.editImageName = temp.getName();
                    AppConfig.editSaveTime = String.valueOf(saveTime);
                    String filePath = Uri.parse(temp.getPath()).getPath();

                    Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = ?", new String[]{filePath}, null);
                    // Only the first matching row is read; with no row, albumImageId keeps its
                    // earlier value.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        AppConfig.albumImageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Writes editBitmap over AppConfig.editImagePath under the stored name. The last
                // location is passed only when geotagging is on.
                imageSaver.saveAlbumInBackground(getActivity(), saveTime, AppConfig.editBitmap, getActivity().getContentResolver(), AppConfig.isGeoTag ? AppConfig.lastLocation : null, AppConfig.editImagePath, AppConfig.editImageName, AppConfig.editSaveTime);
            } else {
                Logger.log("TAG", "!#!# C.imgBitmap is null");
            }
        }
    }

    /**
     * With no GL view or no usable bitmap, nothing is written. onUriBitmap(null, bitmap) is posted
     * so the caller still gets a result, judged only by whether the bitmap is usable. Otherwise a
     * time-based name is made and ImageSaver saves in the background with this fragment as the
     * callback.
     */
    private void saveImage() {
        Logger.e("saveImage start " + (AppConfig.editBitmap != null && AppConfig.editBitmap.isRecycled()));
        if (gpuView == null) {
            Logger.log("TAG", "!#!# saveImage() mGPUImageView is null");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onUriBitmap(null, AppConfig.editBitmap);
                }
            });
            return;
        }

        if (AppConfig.editBitmap != null && (AppConfig.editBitmap == null || !AppConfig.editBitmap.isRecycled())) {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            long dateTaken = System.currentTimeMillis();
            String fileName = ImageSaver.createImageName(dateTaken);
            Logger.e("datataken : " + dateTaken);
            // Null, empty, ".png" and ".jpg" names are kept as they are; any other name gets
            // ".jpg", so "IMG_1" becomes "IMG_1.jpg".
            if (fileName == null || fileName.isEmpty() || (fileName.endsWith(".png") || fileName.endsWith(".jpg"))) {
            } else {
                fileName = fileName + ".jpg";
            }
            // The last location is written only when AppConfig.isGeoTag is set.
            if (AppConfig.isGeoTag) {
                imageSaver.saveInBackground(AppConfig.editBitmap, getActivity().getContentResolver(), fileName, dateTaken, AppConfig.lastLocation, AppConfig.pictailDirectoryPath,
                        fileName, this);
            } else {
                imageSaver.saveInBackground(AppConfig.editBitmap, getActivity().getContentResolver(), fileName, dateTaken, null, AppConfig.pictailDirectoryPath,
                        fileName, this);
            }

            ImageCleaner.recycle(null);

        } else {
            Logger.log("TAG", "!#!# saveImage() C.imgBitmap is null");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onUriBitmap(null, AppConfig.editBitmap);
                }
            });
        }
    }

    /**
     * Single entry point for writing a new file; saveWithProgress, applyEdit and finishSave all go
     * through here.
     */
    private void saveCurrent() {
        saveImage();
    }

    /**
     * Makes sure the saved file has a MediaStore row. A row matching the path gives a content URI;
     * with no row and an existing file, a row is inserted. Errors are printed and the save result
     * goes on.
     */
    private void registerMediaUri(Uri savedUri) {
        if (savedUri != null) {
            try {
                File file = new File(savedUri.getPath());
                Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{file.getPath()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    savedUri = Uri.withAppendedPath(baseUri, "" + imageId);
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        savedUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Uri findMediaUri(String path) {
        Uri savedUri = null;
        if (path != null) {
            try {
                File file = new File(path);
                Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{file.getPath()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    savedUri = Uri.withAppendedPath(baseUri, "" + imageId);
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        savedUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return savedUri;
    }

    /**
     * Main save callback. Java binds && tighter than ||, so the result is shown when this is the
     * main editor without a navFunction, or when a share is waiting. Any other case goes back
     * through the host.
     */
    @Override
    public void onUriBitmap(Uri path, Bitmap result) {

        if (path != null) {
            registerMediaUri(path);
        }

        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        if (mainEditor && navFunction == null || shareAfterSave) {

            // The result is kept in the pending fields and replayed by onLayoutReady once the view
            // is laid out.
            if (!viewCreated) {
                pendingResult = true;
                pendingHasBitmap = result != null && !result.isRecycled();
                pendingUri = path;
                return;
            }
            onResultReady(path, (result != null && !result.isRecycled()));
        } else {
            if (getActivity() != null)
                ((ActivityHost) getActivity()).goBack();
        }
    }

    /**
     * Without a bitmap, an error toast shows. On success lastSavedUri and the saved flags are
     * updated. Album pages then reload when savePending is set, recycle editBitmap and hide the GL
     * view. A queued share runs last.
     */
    private void onResultReady(Uri path, boolean hasBitmap) {
        Logger.e("result bitmap : " + hasBitmap);
        if (modeListener != null) modeListener.onExit();
        if (!hasBitmap) {
            if (getActivity() != null)
                showToast(getString(R.string.not_saved_error), 700, false);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            showToast(getString(R.string.saved), 700, true);

            AppConfig.isEditSaved = true;

            if (path != null) {
                lastSavedUri = path;
            }
            hasSaved = true;

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (fromAlbum) {
                // The reload runs only when a new file was written, because the album list must
                // pick it up.
                if (savePending) {
                    ((ActivityAlbum) getActivity()).loadAlbums(new AlbumBaseActivity.OnAlbumLoadListener() {
                        @Override
                        public void onAlbumLoaded() {
                            if (getActivity() == null) return;
                            if (getActivity().getSupportFragmentManager() == null) return;
                            // After reloading, the grid is refreshed and the detail pager gets a
                            // copy of its items with the unselected ones removed, then jumps to
                            // position 0.
                            RecyclerGridFragment mAlbumGridFragment = (RecyclerGridFragment) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                            if (mAlbumGridFragment != null) {
                                mAlbumGridFragment.notifyAdapter();
                                List items = mAlbumGridFragment.getItems();
                                ArrayList itemsClone = new ArrayList<>(items);
                                removeUnselected(itemsClone);
                                AlbumDetailFragment mAlbumPagerFragment = (AlbumDetailFragment) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                if (mAlbumPagerFragment != null) {
                                    mAlbumPagerFragment.setDataList(itemsClone);
                                    mAlbumPagerFragment.notifyDataChanged();
                                    mAlbumPagerFragment.selectPosition(0);
                                }
                            }
                        }
                    });
                }
                applied = false;
                if (AppConfig.editBitmap != null) {
                    if(!AppConfig.editBitmap.isRecycled()) AppConfig.editBitmap.recycle();
                    AppConfig.editBitmap = null;
                }
                hideGpuView();
            }
            if (shareAfterSave) {
                shareImage();
                shareAfterSave = false;
            }
        }
    }

    /**
     * Walks backwards so removing an item does not shift the ones still to visit. [A selected, B,
     * C selected] gives i=2 keep, i=1 remove B, i=0 keep, leaving [A, C].
     */
    protected void removeUnselected(ArrayList<FlexibleItem> items) {
        for (int i = items.size() - 1; i >= 0; i--) {
            FlexibleItem item = items.get(i);
            if (!item.isSelected()) {
                items.remove(i);
            }
        }
    }

    @Override
    public void onUriFlag(Uri path, boolean isAlbum) {
        Logger.e("robin");
        Logger.e("onCallSaved uri : " + new File(path.getPath()).length() + " hasPath : " + isAlbum);
        // Ends the editing activity once the save is flagged, after freeing the working bitmap and
        // asking for a GC.
        if (getActivity() == null) return;
        if (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()) AppConfig.editBitmap.recycle();
        ImageCleaner.runGc();
        getActivity().finish();
    }

    @Override
    public void onUri(Uri path) {
        // Keeps the saved location so shareImage and deleteCurrentImage can use it later.
        lastSavedUri = path;
    }

    @Override
    public void onBitmap(Bitmap bitmap) {

    }

    /**
     * Told when an album load starts (onEnter) and when editing ends through a save, a result or
     * back (onExit).
     */
    public interface ModeListener {
        void onEnter();

        void onExit();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onViewClicked(View view) {
        // Guards run in order: clicks are dropped while the progress bar shows or the main editor
        // animates. An open guide is dismissed and the click goes on. The main editor then waits
        // for imageReady unless this is a first use.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            return;
        if (animating && mainEditor) {
            return;
        }
        if (isGuideShowing()) {
            guideFragment.dismiss();
            guideFragment = null;
            guideShowing = false;
        }

        if (!imageReady && mainEditor && !firstUse) {
            Logger.e("robin : " + (!imageReady) + " / " + (mainEditor) + " / " + (!firstUse));
            return;
        }
        switch (view.getId()) {

            // Opens the filter panel once. With no usable bitmap, it loads one first and opens the
            // panel in onLoaded; a failed load just hides the progress. With a bitmap, the GL view
            // is shown first and the panel opens right away.
            case R.id.btn_edit_filter:
                if (gpuView == null) return;
                if (!isFilterShowing()) {
                    if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (AppConfig.editBitmap == null || AppConfig.editBitmap.isRecycled()) {
                        loadExternalImage(new OnLoadListener() {
                            @Override
                            public void onLoaded() {
                                showFragment("frag_filter", false);
                                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadFailed() {
                                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                        return;
                    } else {
                        showGpuView();
                    }
                    showFragment("frag_filter", false);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                break;
            // OK has two roles: it confirms a pending delete, or, when the filter panel is open
            // and a bitmap exists, bakes and saves the filter.
            case R.id.btn_edit_ok:

                if (deleteConfirmShown) {
                    deleteCurrentImage();
                } else if (isFilterShowing()) {
                    if (AppConfig.editBitmap == null || AppConfig.editBitmap.isRecycled()) return;
                    applyEdit();
                }
                break;
            // Delete only toggles the confirmation; the file is removed by the OK button.
            case R.id.btn_edit_delete:
                if (deleteConfirmShown) {
                    animateDeleteConfirm(false);
                } else {
                    animateDeleteConfirm(true);
                }
                break;
            case R.id.btn_edit_cancel:
                // In experience mode the host's cancel action replaces normal back. A secondary
                // editor opened with a navFunction ends its activity; every other case goes back
                // through the host.
                if (experienceMode && cancelAction != null) {
                    cancelAction.run();
                } else {
                    if (!mainEditor && navFunction != null) {
                        if (getActivity() != null) getActivity().finish();
                        return;
                    }
                    if (getActivity() != null)
                        ((ActivityHost) getActivity()).goBack();
                }
                break;
            case R.id.btn_edit_share:
                shareCurrent();
                break;
            case R.id.btn_content_info:
                // Forwards to the album detail page, found by tag, which owns the info dialog.
                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                    if (fragment != null && fragment instanceof AlbumDetailFragment) {
                        ((AlbumDetailFragment) fragment).showInfoDialog();
                    }
                }
                break;
        }
    }

    /**
     * asNewFile true writes a new file through saveImage; false overwrites the gallery entry
     * through saveToGallery. A secondary editor keeps the progress bar up until its save reports
     * back; the main editor clears the flags and progress at once.
     */
    private void finishSave(boolean asNewFile) {
        savePending = asNewFile;

        hasSaved = true;
        ImageCleaner.runGc();
        if (asNewFile) {
            saveCurrent();
        } else {
            saveToGallery();
        }

        if (!mainEditor) {
            progressBar.setVisibility(View.VISIBLE);
            return;
        }
        markDoneAndHide();

    }

    private void markDoneAndHide() {
        markReady(true);
    }

    /**
     * Marks the edit saved and clears applied, saving and filterDiscarded. hide decides whether
     * the progress bar goes away.
     */
    private void markReady(boolean hide) {
        applied = false;

        hasSaved = true;
        saving = false;
        AppConfig.isEditSaved = true;
        if (filterDiscarded) {
            filterDiscarded = false;
        }

        if (progressBar != null && hide) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the image as edited and unsaved. bakeFilterAndSave calls finishSave right after, which
     * sets the saved flags again. While the panel is showing, filterReady is cleared.
     */
    private void onFilterApplied() {
        Logger.e("robin after apply!!!!!! : " + filterDiscarded + " / " + applied + " / " + saving);
        applied = true;
        hasSaved = false;
        saving = false;
        AppConfig.isEditSaved = false;

        if (isFilterShowing()) {
            if (isFilterShowing()) {
                filterReady = false;
            }
        } else if (filterDiscarded) {
            filterDiscarded = false;
        }
    }

    /**
     * With the panel open, a preview shader is required; the filter is baked and saved, and the
     * panel closes without waiting for the capture. Without a panel, the current bitmap is saved
     * and the host goes back.
     */
    private void applyEdit() {
        if (isFilterShowing()) {
            if (gpuView == null || gpuView.getShader() == null) return;
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            bakeFilterAndSave();
            filterFragment.close();
        } else {
            saveCurrent();
            if (getActivity() != null)
                ((ActivityHost) getActivity()).goBack();
        }
    }

    /**
     * Defaults to true. Secondary editors set false, which changes saving, sharing, flings and
     * handleBack.
     */
    public void setMainEditor(boolean mainEditor) {
        this.mainEditor = mainEditor;
    }

    /**
     * Runs once per resetState because of layoutDone. It applies the stored rotation without
     * animation, shows the root and bottom bar, and the main editor finishes through
     * onLayoutReady.
     */
    private void showLayout() {
        if (layoutDone) return;

        layoutDone = true;

        if (gpuView != null) {
            rotateControls((int) rotation, false);
        }
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        if (mainEditor) {
            onLayoutReady();
        }
    }

    private void onLayoutReady() {
        if (rootView != null) {
            rootView.clearAnimation();
        }
        if (bottomLayout != null) {
            bottomLayout.clearAnimation();
        }

        // A save result that arrived before the view existed is shown now, then the pending URI is
        // dropped.
        if (pendingResult) {
            onResultReady(pendingUri, pendingHasBitmap);
            pendingResult = false;
            pendingUri = null;
        }

        if (editorHost != null) {
            editorHost.onEditFinished();
        }
        // Clears the flag that blocks clicks and back in the main editor.
        animating = false;
    }

    public void hideBottomBar() {

        // The fade-out is loaded once and reused. Its listener holds animating true for the length
        // of the fade, which blocks clicks and back in the main editor.
        if (!animating) {
            if (fadeOutAnimation == null)
                fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (rootView != null)
                        rootView.clearAnimation();
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        if (bottomLayout != null && !animating) {
            if (animating) {
                return;
            }
            if (animating) {
                return;
            }
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.startAnimation(fadeOutAnimation);
        }
    }

    public interface EditorHost {
        void onEditFinished();
    }

    /**
     * Set when back closes the filter panel without applying. onBackFromFilter, markReady and
     * onFilterApplied clear it.
     */
    private boolean filterDiscarded;

    /**
     * Renders editBitmap through a copy of the current preview shader and gets back a full-size
     * filtered bitmap. The new bitmap replaces editBitmap, the old one is recycled, and the view
     * shows it with a plain BaseFilter, because the filter is now in the pixels.
     */
    private void bakeFilterAndSave() {
        if (gpuView == null) return;
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        imageSaver.getFullCapturedBitmap(AppConfig.editBitmap, new ImageSaver.BitmapCallback() {
            @Override
            public void onCaptured(Bitmap bitmap) {
                // A null or recycled capture leaves editBitmap, the flags and the saved file
                // unchanged.
                if (bitmap == null || bitmap.isRecycled()) return;

                if (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled())
                    AppConfig.editBitmap.recycle();
                AppConfig.editBitmap = bitmap;
                imageSaver.recycleAndTrack(bitmap);


                gpuView.updateImage(bitmap, new FilterShader(new BaseFilter()));
                ImageCleaner.recycle(null);
                onFilterApplied();
                // Only the main editor on a fresh capture saves a new file (saveImage); the album
                // and a secondary editor overwrite the original through saveToGallery.
                finishSave(!fromAlbum && mainEditor);

                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, gpuView.getShader().copy());
    }

    protected void hideRoot() {
        rootView.setVisibility(View.INVISIBLE);
    }


    /**
     * Made on the first filter panel open. Square mode and stored settings are off, and
     * filterListener routes selections to the preview.
     */
    private void initFilterManager() {
        filterManager = CameraFilterManager.initialize(getContext());
        filterManager.setSquareEnabled(false);
        filterManager.setUseSettings(false);
        filterManager.addFilterListener(filterListener);
    }


    /**
     * Swaps the preview shader only. The bitmap changes later in bakeFilterAndSave.
     */
    protected void onFilterChanged(FilterShader shader, FilterVo item, boolean selectChanged) {
        if (gpuView != null) {
            gpuView.setShader(shader);
        }
    }


    /**
     * Builds the fragment for the given tag and commits it even after state is saved.
     * "frag_filter" makes a fresh FilterEditFragment and wires its listeners. "frag_guide" shows
     * the guide overlay at most once at a time. Any other tag does nothing.
     */
    private void showFragment(String tag, boolean addToBack) {
        if (getActivity() == null) return;
        if (getActivity().getSupportFragmentManager() == null) return;
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        switch (tag) {
            case "frag_filter":
                if (filterManager == null) {
                    initFilterManager();
                }
                filterFragment = new FilterEditFragment();
                filterFragment.setFilterManager(filterManager);
                // Every new panel starts with category 0 and the "Original" item selected.
                filterManager.selectCategory(0);
                filterManager.selectItem(filterManager.findItem("Original"));

                // filterReady makes isFilterShowing true before the panel is visible. Experience
                // mode uses a 1:1 picture ratio and a dark label with no shadow; otherwise the
                // full ratio is used.
                filterFragment.setReadyListener(new BaseFilterFragment.ReadyListener() {
                    @Override
                    public void onReady() {
                        filterReady = true;
                        if (experienceMode) {
                            if (experienceText != null) {
                                experienceText.setTextColor(0xFF454545);
                                experienceText.setShadowLayer(0, 0, 0, 0);
                            }
                            filterFragment.setPictureRatio(BaseCameraActivity.PictureRatio.PIC_1X1);
                        } else {
                            filterFragment.setPictureRatio(BaseCameraActivity.PictureRatio.PIC_FULL);
                        }
                    }
                });

                if (filterManager != null) {
                    // When the manager finishes loading, any state but START is reset to NONE, and
                    // the panel is refreshed on "Original" in category 0.
                    filterManager.setReadyListener(new BeautyFilterManager.OnReadyListener() {
                        @Override
                        public void onReady() {
                            if (filterManager.getState() != BeautyFilterManager.FilterState.START)
                                filterManager.setState(BeautyFilterManager.FilterState.NONE);
                            filterManager.selectCategory(0);
                            filterManager.selectItem(filterManager.findItem("Original"));
                            filterFragment.refresh();
                        }
                    });
                }

                filterFragment.setValueListener(new BaseFilterFragment.ValueListener() {
                    @Override
                    public void onValueChanged(int value) {
                    }
                });


                // The OK button appears when the panel shows and goes when it closes, through
                // animateFilterButton.
                filterFragment.setPanelListener(new BaseFilterFragment.PanelListener() {
                    @Override
                    public void onShow() {
                        animateFilterButton(true);
                    }

                    @Override
                    public void onHide() {
                    }

                    @Override
                    public void onClose() {

                        animateFilterButton(false);
                    }

                    @Override
                    public void onReset() {
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onEnd() {

                    }
                });

                filterFragment.setSeekListener(new FilterEditFragment.SeekListener() {
                    @Override
                    public void onSeekFinished() {
                    }
                });
                // Preview is switched on before the panel is committed and off again when the
                // panel is dismissed.
                filterFragment.setCloseListener(new BaseFilterFragment.CloseListener() {
                    @Override
                    public void onDismiss() {
                        if (filterManager != null) {
                            filterManager.setPreviewEnabled(false);
                        }
                    }
                });

                if (filterManager != null) {
                    filterManager.setPreviewEnabled(true);
                }

                // Raises the panel container above its siblings in rootLayout, so the panel draws
                // over the GL view and the touch overlay.
                rootLayout.findViewById(R.id.ly_edit_filter_fragment).bringToFront();
                trans.replace(R.id.ly_edit_filter_fragment, filterFragment, tag);
                trans.commitAllowingStateLoss();
                break;

            case "frag_guide":
                // A second request while the guide shows is ignored. A leftover guide is released
                // if attached, or dropped if not, before a new one is made.
                if (guideShowing) return;
                guideShowing = true;
                if (guideFragment != null && guideFragment.isAdded()) {
                    guideFragment.release();
                    guideFragment = null;
                } else if (guideFragment != null) {
                    guideFragment = null;
                }

                guideFragment = new GuideFragment();
                final RelativeLayout guideLayout = (RelativeLayout) rootLayout.findViewById(R.id.ly_fragment_guide);
                guideFragment.setOnGuideListener(new GuideFragment.OnGuideListener() {
                    @Override
                    public void onGuideFinished(boolean isGuidePage) {

                        if (guideLayout != null) {
                            guideLayout.setVisibility(View.GONE);
                        }
                    }
                });
                guideLayout.setVisibility(View.VISIBLE);
                // Tapping the overlay asks the guide to dismiss; only when it agrees is
                // guideShowing cleared.
                guideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (guideFragment != null && guideFragment.dismiss()) {
                            guideShowing = false;
                            guideLayout.setOnTouchListener(null);
                        }
                    }
                });
                trans.replace(R.id.ly_fragment_guide, guideFragment, tag);
                // commitNow attaches the guide at once, so isGuideShowing and dismiss work on the
                // next event.
                trans.commitNowAllowingStateLoss();
                break;
        }
    }


    public void setRotationAnimated(float rotation) {
        rotateControls(rotation, true);
    }

    /**
     * animated picks 250 ms, otherwise the rotation snaps into place. The filter panel labels
     * turn with the controls.
     */
    public void rotateControls(float rotation, boolean animated) {
        // 0 ms moves the views at once, as showLayout and applyPreview need.
        int duration = animated ? 250 : 0;

        if (filterText != null) {
            filterText.animate().setDuration(duration).rotation(rotation);
        }

        if (deleteText != null) {
            deleteText.animate().setDuration(duration).rotation(rotation);
        }

        if (shareLabel != null) {
            shareLabel.animate().setDuration(duration).rotation(rotation);
        }
        if (contentInfoButton != null) {
            contentInfoButton.animate().setDuration(duration).rotation(rotation);
        }

        if (isFilterShowing()) {
            // The panel's labels turn only while it is showing, using the rotation cut to an int.
            filterFragment.rotateLabel((int) rotation, duration);
        }
    }

    private void showGpuView() {
        // Only album pages hide and show the GL view; other sources keep it visible after their
        // fade-in.
        if (fromAlbum && gpuView != null) {
            Logger.e("gpuimage visible");
            ((View) gpuView).setVisibility(View.VISIBLE);
            ((View) gpuView).setAlpha(1.f);
        }

    }

    public void hideGpuView() {

        Logger.e("robin hide?");
        // Hides an album image and clears gpuDataSet, so the next surface message or load sets the
        // image again.
        if (fromAlbum && gpuView != null) {
            gpuDataSet = false;
            ((View) gpuView).setAlpha(0.f);
        }
    }

    public void releaseGpuView() {
        // Frees everything an album image holds on the GPU side: the bitmap, the view's image and
        // both load flags. applyInitialAction then waits for a new load.
        if (fromAlbum && gpuView != null) {
            Logger.e("morgan gpuimage gone");
            if (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()) AppConfig.editBitmap.recycle();
            gpuDataSet = false;
            imageLoaded = false;
            ((GLTextureBase) gpuView).clearImage();
            ((View) gpuView).setAlpha(0.f);
        }
    }

    public void releaseGpuImage() {
        // Unlike releaseGpuView, this works for every source and leaves the bitmap and flags
        // untouched.
        if (gpuView != null) {
            Logger.e("morgan gpuimage releaseGPUImage");
            gpuView.releaseImage();
        }
    }

    /**
     * Returns true when back was consumed. Checks run in a fixed order: experience cancel,
     * secondary close, a release queued by delete, busy states, the guide, the filter panel, the
     * delete confirmation, an unsaved edit, an applied filter, and finally closing the editor.
     */
    public boolean handleBack() {
        if (experienceMode && cancelAction != null) {
            cancelAction.run();
            return true;
        }
        if (!mainEditor && navFunction != null && getActivity() != null) {
            getActivity().finish();
            return true;
        }
        // releaseOnBack is set by deleteCurrentImage. The next back releases this fragment and
        // returns false so the host can continue.
        if (mainEditor && releaseOnBack) {
            closeFragments();
            release();
            releaseOnBack = false;
            return false;
        }
        // Back is swallowed while a save or load shows the progress bar, and while the main editor
        // animates.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            return true;
        if (animating && mainEditor) {
            return true;
        }
        Logger.e("morgan ");
        if (isGuideShowing()) {
            guideFragment.dismiss();
            guideFragment = null;
            guideShowing = false;
            return true;
        }

        // Records whether the filter panel was closed during this call, so onBackFromFilter runs
        // only then.
        boolean filterClosed = false;
        if (isFilterShowing()) {
            // The panel handles back itself first, for example to close a sub-panel. Otherwise the
            // preview returns to a plain shader, the bottom bar comes back and the panel closes.
            boolean ret = filterFragment.handleBack();
            if (ret) {
                return ret;
            }
            Logger.e("filter mode exit");
            if (gpuView != null)
                gpuView.setShader(new FilterShader(new BaseFilter()));
            filterReady = false;
            bottomLayout.setVisibility(View.VISIBLE);
            filterFragment.close();
            filterDiscarded = true;
            filterClosed = true;
        } else {
            if (deleteConfirmShown) {
                animateDeleteConfirm(false);
                return true;
            }

            Logger.e("morgan4 " + hasSaved);
            // The first back after an unsaved edit is swallowed and marks the edit saved; the next
            // back goes on.
            if (!hasSaved) {
                hasSaved = true;
                return true;
            }


            // An applied filter sends the user back to the pager. A secondary editor returns false
            // so its host goes on; the main editor consumes the press.
            if (applied) {
                Logger.e("robin back to pager");
                if (modeListener != null) modeListener.onExit();
                applied = false;
                filterDiscarded = false;
                releaseGpuView();
                if (!mainEditor) {
                    return false;
                } else {
                    return true;
                }
            }

            // A secondary editor ends its activity rather than closing the fragment.
            if (!mainEditor) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                return true;
            }
            // The main editor closes itself: it hides the views, recycles and drops editBitmap,
            // releases the GPU image and child fragments, then calls close.
            if (bottomLayout != null) {
                Logger.e("morgan5 ");
                rootView.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                if (AppConfig.editBitmap != null) {
                    if(!AppConfig.editBitmap.isRecycled())AppConfig.editBitmap.recycle();
                    AppConfig.editBitmap = null;
                }
                releaseGpuView();
                closeFragments();
                close();
            }
        }

        if (filterClosed) {
            onBackFromFilter();
            return true;
        } else return false;
    }

    /**
     * Runs after the filter panel closes from back. If nothing was applied, the GPU image is
     * released. The filterDiscarded flag set in handleBack is cleared again here.
     */
    private void onBackFromFilter() {
        Logger.e("robin back!!!!!! : " + filterDiscarded + " / " + applied + " / " + saving);
        // If the panel still counts as showing and nothing was applied, the GPU image is released.
        // Otherwise an album page whose panel was discarded releases its image as well.
        if (isFilterShowing()) {
            if (!applied) {
                if (modeListener != null) modeListener.onExit();
                releaseGpuView();
            }

            if (isFilterShowing()) {
                filterReady = false;
            }
            filterDiscarded = false;
        } else if (applied) {
            if (filterDiscarded) {
                filterDiscarded = false;
            }
        } else if (fromAlbum && filterDiscarded) {
            filterDiscarded = false;
            if (modeListener != null) modeListener.onExit();
            releaseGpuView();
        }
    }

    /**
     * Clears the show and save state and the host before the base release, and unhooks the filter
     * listener so no callbacks reach a released fragment.
     */
    @Override
    public void release() {
        readyToShow = false;
        applied = false;
        AppConfig.isEditSaved = false;
        editorHost = null;
        if (filterManager != null)
            filterManager.removeFilterListener(filterListener);
        super.release();
    }

    /**
     * Same reset as release, except that the filter listener stays registered.
     */
    @Override
    public void close() {
        readyToShow = false;
        applied = false;
        AppConfig.isEditSaved = false;
        editorHost = null;
        super.close();
    }

    /**
     * Releases the filter panel and the guide when attached, and nulls both so isFilterShowing and
     * isGuideShowing return false.
     */
    private void closeFragments() {

        if (filterFragment != null && !filterFragment.isDetached()) {
            filterFragment.release();
            filterFragment = null;
        }
        if (guideFragment != null && !guideFragment.isDetached()) {
            guideFragment.release();
            guideFragment = null;
        }
    }

    /**
     * Reads only the header. A width or height of exactly 512 counts, so 512x384 and 1024x512 are
     * true and 1024x768 is false. An unreadable file leaves the sizes at -1 and returns false.
     */
    protected boolean isPlaceholderSize(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return options.outWidth == 512 || options.outHeight == 512;
    }

    /**
     * The limit is EngineConfig.maxTextureSize, or 3000 when it is 0. Past the limit the image is
     * scaled to 0.703125 of it: at 4096 the target is 2880, so 5000x3000 scales by 0.576 to
     * 2880x1728. The scale comes from the width when the width is over the limit, otherwise from
     * the height. The native copy is made before the original is recycled.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = EngineConfig.maxTextureSize;
        if (size == 0) {
            size = 3000;
        }
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();

        if (bWidth > size || bHeight > size) {
            // shrink the longer side well below the limit
            int targetSize = (int) (size * 0.703125f);
            float scale = 1f;
            if (bWidth > size) {
                scale = targetSize / (float) bWidth;
            } else {
                scale = targetSize / (float) bHeight;
            }
            float resultWidth = bWidth * scale;
            float resultHeight = bHeight * scale;
            Logger.e("GGGG checkNResizeBitmap resized bitmap before " + bWidth + " " + bHeight + " after : " + resultWidth + " " + resultHeight);
            ImageNativeLibrary nativeLibrary = new ImageNativeLibrary(bitmap);
            bitmap.recycle();
            ImageCleaner.runGc();
            int wResult = (int) resultWidth;
            // The int casts drop fractions and odd values lose one, so 2881 becomes 2880.
            if (wResult % 2 == 1) wResult -= 1;
            int hResult = (int) resultHeight;
            if (hResult % 2 == 1) hResult -= 1;
            nativeLibrary.resize(wResult, hResult, ImageNativeLibrary.InterpolationMethod.BilinearInterpolation);
            bitmap = nativeLibrary.getBitmap();
            Logger.e("GGGG checkNResizeBitmap resized bitmap result " + (bitmap != null));
        }
        return bitmap;
    }

    /**
     * Maps the EXIF orientation to clockwise degrees. Normal, missing and mirrored orientations
     * give 0, so only pure rotations are undone.
     */
    private int getExifRotation(ExifInterface exif) {
        int rotate = 0;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
        }
        return rotate;
    }

    /**
     * Rejects a null or recycled bitmap, a missing AppConfig.photoUri and a 512-sized file by
     * releasing the fragment. Otherwise it records the size, unlocks clicks, refreshes the
     * controls and drops any older working bitmap.
     */
    public void onBitmapLoaded(Bitmap imgBitmap) {
        if (imgBitmap == null || imgBitmap.isRecycled()) {
            release();
            return;
        }

        if (AppConfig.photoUri == null) {
            release();
            return;
        }
        if (isPlaceholderSize(AppConfig.photoUri.getPath())) {
            release();
            return;
        }
        imageSize = new int[2];
        imageSize[0] = imgBitmap.getWidth();
        imageSize[1] = imgBitmap.getHeight();
        imageReady = true;
        Logger.e("morgan " + imgBitmap.getWidth() + " " + imgBitmap.getHeight() + " " + viewCreated);
        if (viewCreated) {
            rotateControls((int) rotation, false);
            // An open delete confirmation belongs to the previous image, so it is closed.
            if (deleteConfirmShown) {
                animateDeleteConfirm(false);
            }
        }

        savePending = false;
        if (AppConfig.editBitmap != null) {
            if(!AppConfig.editBitmap.isRecycled()) AppConfig.editBitmap.recycle();
            AppConfig.editBitmap = null;
        }
    }

    /**
     * The running album load. Keeping it lets a new loadExternalImage dispose the old one, and
     * lets loadImageStream stop between steps.
     */
    private DisposableObserver loadSubscription;

    /**
     * Loads without a listener, so success and failure show only through the view and toast.
     */
    private void startLoadExternal() {
        loadExternalImage(null);
    }

    public interface OnLoadListener {
        void onLoaded();
        void onLoadFailed();
    }

    /**
     * Loads AppConfig.photoUri for album images. Any earlier load still running is cancelled
     * first. The listener hears about success or failure; a load that cannot start counts as
     * failed.
     */
    private void loadExternalImage(final OnLoadListener listener) {
        if (!fromAlbum) {
            if (listener != null) listener.onLoadFailed();
            return;
        }
        // The mode listener hears onEnter before any check, even when the load fails right after.
        if (modeListener != null) modeListener.onEnter();
        if (AppConfig.photoUri == null || !viewCreated) {
            release();
            if (listener != null) listener.onLoadFailed();
            return;
        }

        // isDisposed() and dispose() come from the subscription type. A live previous load is stopped so two
        // loads never write the thumbnail in turn.
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            Logger.e("from extern exist task cancel try : ");
            loadSubscription.dispose();
        }
        if (isPlaceholderSize(AppConfig.photoUri.getPath())) {
            release();
            if (listener != null) listener.onLoadFailed();
            return;
        }
        Logger.e("from extern");
        // Runs on the main thread with the result of loadImageStream. false hides the root, shows
        // a load error and reports failure. true sets the small-image flag and hands the bitmap to
        // the renderer when the surface is ready; otherwise handler message 5859 does it. It then
        // records previewSize and runs applyInitialAction.
        loadSubscription = new DisposableObserver() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                Logger.e("casey interval onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
            }

            @Override
            public void onNext(Object o) {
                onResult((Boolean) o);
            }

            public void onResult(Boolean hasImage) {
                Logger.e("casey interval onNext " + hasImage + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                // A result that arrives after the fragment was detached is dropped.
                if (isDetached()) return;
                if (!hasImage) {
                    hideRoot();
                    if (getActivity() != null) {
                        showToast(getString(R.string.fail_load_external_picture), 700, false);
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onLoadFailed();
                    }
                    return;
                }
                Logger.e("");
                updateSmallImageFlag();

                if (!fromAlbum) {
                    onImageLoaded(AppConfig.photoUri);
                } else {
                    if (surfaceReady && !gpuDataSet) {
                        gpuView.setImage(AppConfig.editBitmap, handler, new FilterShader(new BaseFilter()), RenderMode.NORMAL, false, false);
                    }
                    if (previewSize == null && AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()) {
                        previewSize = new int[2];
                        previewSize[0] = AppConfig.editBitmap.getWidth();
                        previewSize[1] = AppConfig.editBitmap.getHeight();
                    }
                    imageLoaded = true;
                    applyInitialAction();
                }
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        };
        if (listener != null && !fromAlbum && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The decode runs on an io thread and the result is delivered on the main thread. A
        // subscription disposed before it starts emits nothing.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                if (loadSubscription != null) {
                    if (loadSubscription.isDisposed()) return;
                    emitter.onNext(loadImageStream(loadSubscription));
                    emitter.onComplete();
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(loadSubscription);

    }

    /**
     * Loads AppConfig.editImagePath when it is set, otherwise AppConfig.photoUri. The result goes into
     * AppConfig.editBitmap, resized, made even and turned upright from EXIF. Returns true
     * only when a bitmap was stored. Any exception, or a disposed subscription, returns
     * false.
     */
    private boolean loadImageStream(DisposableObserver subscription) {
        // The old working bitmap is recycled before decoding, so a failure leaves
        // AppConfig.editBitmap pointing at a recycled bitmap. Readers check isRecycled for this.
        try {
            if (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()) AppConfig.editBitmap.recycle();
            InputStream inputStream = null;
            Logger.e("setEditImgFromUri pre : " + AppConfig.photoUri + " " + AppConfig.editImagePath);
            if (AppConfig.editImagePath != null) {
                inputStream = new FileInputStream(AppConfig.editImagePath);
            } else {
                inputStream = getActivity().getContentResolver().openInputStream(AppConfig.photoUri);
            }

            // The subscription is checked after opening, after decoding and after resizing, so a
            // cancelled load stops early and frees what it made.
            if (subscription != null && subscription.isDisposed()) {
                if (inputStream != null) inputStream.close();
                return false;
            }

            // First pass reads only the size. A decoded stream cannot be read again, so it is
            // closed and reopened below.
            BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
            bitmapOption.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, bitmapOption);
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            Logger.e("setEditImgFromUri pre : " + bitmapOption.outWidth + " " + bitmapOption.outHeight + " " + EngineConfig.maxTextureSize);
            if (AppConfig.editImagePath != null) {
                inputStream = new FileInputStream(AppConfig.editImagePath);
            } else {
                inputStream = getActivity().getContentResolver().openInputStream(AppConfig.photoUri);
            }
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inMutable = true;
            option.inPreferQualityOverSpeed = true;
            // The limit falls back to 4000 here. Reaching it on either side halves both: with
            // 4096, a 6000x4000 file decodes at 3000x2000.
            int size = EngineConfig.maxTextureSize;
            if (size == 0) {
                size = 4000;
            }
            if (bitmapOption.outWidth >= size || bitmapOption.outHeight >= size) {
                Logger.e("setEditImgFromUri sampling 2 : " + bitmapOption.outWidth + " " + bitmapOption.outHeight + " " + EngineConfig.maxTextureSize);
                option.inSampleSize = 2;
            }
            Bitmap imgBitmap = BitmapFactory.decodeStream(inputStream, null, option);
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (subscription != null && subscription.isDisposed()) {
                if (imgBitmap != null && !imgBitmap.isRecycled()) imgBitmap.recycle();
                return false;
            }
            // resizeBitmap may shrink the image again against its own limit. Both sides are then
            // made even: 3001x2001 becomes 3000x2000.
            imgBitmap = resizeBitmap(imgBitmap);
            // make both dimensions even
            if (imgBitmap.getWidth() % 2 != 0 || imgBitmap.getHeight() % 2 != 0) {
                Logger.e("setEditImgFromUri size % 2 is not , resizing");
                imgBitmap = Bitmap.createScaledBitmap(imgBitmap,
                        imgBitmap.getWidth() - (imgBitmap.getWidth() % 2),
                        imgBitmap.getHeight() - (imgBitmap.getHeight() % 2),
                        false);
            }

            if (subscription != null && subscription.isDisposed()) {
                if (imgBitmap != null && !imgBitmap.isRecycled()) {
                    imgBitmap.recycle();
                }

                if (imgBitmap != null && !imgBitmap.isRecycled())
                    imgBitmap.recycle();
                imgBitmap = null;
                ImageCleaner.recycle(null);
                return false;
            }

            // EXIF is read from the file path, so the bitmap is turned upright before editing. An
            // IOException keeps the unrotated bitmap.
            try {
                Logger.e("setEditImgFromUri post : " + imgBitmap.getWidth() + " " + imgBitmap.getHeight());
                ExifInterface exif = null;
                if (AppConfig.editImagePath != null) {
                    exif = new ExifInterface(AppConfig.editImagePath);
                } else {
                    exif = new ExifInterface(AppConfig.photoUri.getPath());
                }
                if (exif != null) {
                    int rotation = getExifRotation(exif);
                    if (rotation != 0) {
                        // The native library keeps its own copy, so the Java bitmap is freed
                        // before rotating to avoid two full images in memory.
                        ImageNativeLibrary library = new ImageNativeLibrary(imgBitmap);
                        imgBitmap.recycle();
                        imgBitmap = null;
                        ImageCleaner.recycle(null);
                        switch (rotation) {
                            case 270:
                                library.rotate270();
                                break;
                            case 90:

                                library.rotate90();
                                break;
                            case 180:

                                library.rotate180();
                                break;
                        }
                        AppConfig.editBitmap = library.getBitmap();
                    } else {
                        AppConfig.editBitmap = imgBitmap;
                    }
                }
            } catch (IOException e) {
                AppConfig.editBitmap = imgBitmap;
            }

            // Reached with AppConfig.editBitmap set on every path, rotated or not.
            return true;
        } catch (Exception e) {
            Logger.e("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            return false;
        }
    }

    /**
     * Separate from loadSubscription, so setImageUri and loadExternalImage each cancel only their
     * own earlier load.
     */
    private DisposableObserver imageSubscription;

    /**
     * Returns false only for a null URI or a 512-sized file, both of which release the fragment.
     * Before the view exists the URI is parked and true is returned. Otherwise the load starts and
     * true means started, not finished. The URI is used only for the size check; the data comes
     * from editImagePath or photoUri.
     */
    public boolean setImageUri(final Uri uri) {
        if (uri == null) {
            release();
            return false;
        }
        if (!viewCreated) {
            preloadUri = uri;
            return true;
        }

        if (isPlaceholderSize(uri.getPath())) {
            release();
            return false;
        }

        // Clicks in the main editor stay blocked until the load reaches onImageLoaded.
        imageReady = false;

        if (imageSubscription != null && !imageSubscription.isDisposed()) {
            Logger.e("setImage cancel try : ");
            imageSubscription.dispose();
        }
        imageSubscription = new DisposableObserver() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                Logger.e("casey setImage onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
            }

            @Override
            public void onNext(Object o) {
                onResult((Boolean) o);
            }

            public void onResult(Boolean hasImage) {
                Logger.e("casey setImage onNext " + hasImage + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                // Same result handling as loadExternalImage, without a listener to tell.
                if (isDetached()) return;
                if (!hasImage) {
                    hideRoot();
                    if (getActivity() != null)
                        showToast(getString(R.string.fail_load_external_picture), 700, false);

                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    return;
                }
                Logger.e("");
                updateSmallImageFlag();

                // Camera and other non-album images finish through onImageLoaded; album pages set
                // the renderer here.
                if (!fromAlbum) {
                    onImageLoaded(AppConfig.photoUri);
                } else {
                    if (surfaceReady && !gpuDataSet) {
                        gpuView.setImage(AppConfig.editBitmap, handler, new FilterShader(new BaseFilter()), RenderMode.NORMAL, false, false);
                    }
                    if (previewSize == null && AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()) {
                        previewSize = new int[2];
                        previewSize[0] = AppConfig.editBitmap.getWidth();
                        previewSize[1] = AppConfig.editBitmap.getHeight();
                    }
                    imageLoaded = true;
                    applyInitialAction();
                }

            }
        };
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                if (imageSubscription != null) {
                    if (imageSubscription.isDisposed()) return;
                    emitter.onNext(loadImageStream(imageSubscription));
                    emitter.onComplete();
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(imageSubscription);

        return true;
    }


    /**
     * An image opened from storage is already saved: its URI becomes lastSavedUri for share and
     * delete, and no share is pending. It is then handed to the preview and clicks are unlocked.
     */
    private void onImageLoaded(Uri uri) {
        lastSavedUri = uri;
        hasSaved = true;

        AppConfig.isEditSaved = true;
        shareAfterSave = false;

        applyPreview(AppConfig.editBitmap);
        if (previewSize == null && AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()) {
            previewSize = new int[2];
            previewSize[0] = AppConfig.editBitmap.getWidth();
            previewSize[1] = AppConfig.editBitmap.getHeight();
        }

        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
        imageReady = true;
        ImageCleaner.runGc();
    }

    /**
     * Video has no bitmap, so imageReady is set here. videoShare decides whether shareVideo acts.
     */
    public void setVideoUri(Uri uri, boolean videoShare) {
        videoUri = uri;
        this.videoShare = videoShare;
        imageReady = true;
        if (deleteConfirmShown) {
            animateDeleteConfirm(false);
        }
        Logger.e("robin : " + videoUri + " / " + videoShare);

    }

    /**
     * An invalid bitmap releases the fragment. With the surface ready and no data yet, the image
     * is set at once; otherwise handler message 5859 sets it. Controls are rotated and the start
     * action is run either way.
     */
    private void applyPreview(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            release();
            return;
        }
        if (surfaceReady && !gpuDataSet) {
            Logger.e("gpuimage set data imme");
            if (gpuView != null) {
                gpuDataSet = true;
                gpuView.setImage(bitmap, handler, new FilterShader(new BaseFilter()), RenderMode.NORMAL, false, false);
                if (!fromAlbum) {
                    ((View) gpuView).setAlpha(1f);
                    ((View) gpuView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                }
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        rotateControls((int) rotation, false);
        if (!mainEditor && progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        applyInitialAction();
    }

    /**
     * Reports the flag that resetState clears.
     */
    public boolean isReloadPending() {
        return reloadPending;
    }

    /**
     * filterReady makes this true between the panel's ready callback and the moment it becomes
     * visible.
     */
    protected boolean isFilterShowing() {
        return filterFragment != null && (filterFragment.isVisible() || filterReady);
    }

    protected boolean isGuideShowing() {
        return guideFragment != null && (guideFragment.isVisible() || guideShowing);
    }

    /**
     * Fades in over 400 ms, waits delay, then fades out over 500 ms, so a delay of 700 hides it
     * about 1600 ms after the start. success picks the background color. Errors, such as a null
     * toastView, are only logged.
     */
    public void showToast(String msg, final int delay, boolean success) {
        try {
            toastView.setText(msg);
            toastView.bringToFront();
            if (success) {
                toastView.setBackgroundColor(0xCC9EE4E6);
            } else {
                toastView.setBackgroundColor(0xCCFF2222);
            }
            AnimationBuilder.with(AnimationType.FadeIn)
                    .duration(400)
                    .listener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            toastView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            AnimationBuilder.with(AnimationType.FadeOut)
                                    .duration(500)
                                    .delay(delay)
                                    .listener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            toastView.setVisibility(View.GONE);

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    })
                                    .playOn(toastView);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(toastView);
        } catch (Exception e) {
            Logger.e("error : " + e.getLocalizedMessage());
        }

    }

    /**
     * From the camera the three buttons share the width, 360 px each on a 1080 px screen before
     * roundWidth. Other sources hide the filter button and split it between delete and share at
     * 540 px each.
     */
    private void layoutButtons() {
        if (fromCamera) {
            LayoutHelper.setViewWidth((int) layoutHelper.roundWidth(AppConfig.screenSize.x / 3f), new View[]{filterButton, deleteButton, shareButton});
        } else {
            int width = (int) layoutHelper.roundWidth(AppConfig.screenSize.x / 2f);
            filterButton.setVisibility(View.GONE);
            LayoutHelper.setViewWidth(width, new View[]{deleteButton, shareButton});
        }
    }

    /**
     * Animates the cancel width from its current size to half the screen to show, or the full
     * screen to hide. The OK alpha and the confirmation's rise follow the same fraction. Controls
     * are off during the 250 ms run, and deleteConfirmShown changes only when it stops.
     */
    private void animateDeleteConfirm(final boolean show) {
        ValueAnimator anim = null;
        if (cancelButton != null) {
            if (show) {
                anim = ValueAnimator.ofFloat(cancelButton.getWidth(), AppConfig.screenSize.x / 2);
            } else {
                anim = ValueAnimator.ofFloat(cancelButton.getWidth(), AppConfig.screenSize.x);
            }
            int inset = 0;
            if (!isToolbarInset()) {
                inset = (int) LayoutHelper.getInstance(getActivity()).dpToPx(50);
            }
            final int inset2 = inset;
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    float value = (Float) animation.getAnimatedValue();
                    if (cancelButton != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
                        params.width = (int) value;
                        cancelButton.setLayoutParams(params);
                    }
                    if (okButton != null) {
                        // screenSize.x / 2 is integer division. On a 1080 px screen, a value of
                        // 540 gives alpha 1, 810 gives 0.5 and 1080 gives 0.
                        float alpha = (AppConfig.screenSize.x - value) / (AppConfig.screenSize.x / 2);
                        okButton.setAlpha(alpha);
                    }
                    if (deleteConfirmLayout != null) {

                        // Uses the same fraction times the bottom panel height. Fully shown, the
                        // layout sits bottomAreaHeight - bottomMenuHeight above its resting Y set in
                        // layoutBottomBar.
                        float posY = (AppConfig.screenSize.x - value) / (AppConfig.screenSize.x / 2) * (AppConfig.bottomAreaHeight - AppConfig.bottomMenuHeight);
                        deleteConfirmLayout.setY(AppConfig.screenSize.y - AppConfig.bottomMenuHeight - inset2 - posY);
                    }
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    if (show) {
                        deleteConfirmShown = true;
                    } else {
                        if (deleteConfirmLayout != null) {
                            deleteConfirmLayout.setVisibility(View.GONE);
                        }
                        deleteConfirmShown = false;
                    }
                    deleteConfirmShown = show;
                    setControlsEnabled(true);
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (show) {

                        deleteConfirmShown = true;
                    } else {
                        if (deleteConfirmLayout != null) {
                            deleteConfirmLayout.setVisibility(View.GONE);
                        }
                        deleteConfirmShown = false;
                    }
                    deleteConfirmShown = show;
                    setControlsEnabled(true);
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // The OK icon is set to the album OK image, since this OK confirms the delete.
                    super.onAnimationStart(animation);
                    if (okButton != null) {
                        if (okIcon != null)
                            okIcon.setImageResource(R.drawable.album_btn_ok);
                        if (show) {
                            okButton.setVisibility(View.VISIBLE);
                        } else {
                            okButton.setVisibility(View.GONE);
                        }
                    }
                    if (deleteConfirmLayout != null && show) {
                        deleteConfirmLayout.setVisibility(View.VISIBLE);
                    }
                    setControlsEnabled(false);
                }
            });
            anim.setDuration(250);
            anim.start();
        }
    }

    /**
     * Same width and alpha animation as animateDeleteConfirm, without the confirmation layout. The OK
     * icon switches to the save image. It does nothing in experience mode, where the OK button
     * stays hidden.
     */
    private void animateFilterButton(final boolean show) {
        // Experience mode hides the OK button, so no animation runs.
        if (experienceMode) return;

        ValueAnimator anim = null;
        if (cancelButton != null) {
            if (show) {
                anim = ValueAnimator.ofFloat(cancelButton.getWidth(), AppConfig.screenSize.x / 2);
            } else {
                anim = ValueAnimator.ofFloat(cancelButton.getWidth(), AppConfig.screenSize.x);
            }
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    if (cancelButton != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
                        params.width = (int) value;
                        cancelButton.setLayoutParams(params);
                    }
                    if (okButton != null) {
                        float alpha = (AppConfig.screenSize.x - value) / (AppConfig.screenSize.x / 2);
                        okButton.setAlpha(alpha);
                    }
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    setControlsEnabled(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setControlsEnabled(true);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (okButton != null) {
                        if (okIcon != null)
                            okIcon.setImageResource(R.drawable.edit_btn_save);
                        if (show) {
                            okButton.setVisibility(View.VISIBLE);
                        } else {
                            okButton.setVisibility(View.GONE);
                        }
                    }
                    setControlsEnabled(false);
                }
            });
            anim.setDuration(250);
            anim.start();
        }
    }

    /**
     * Album screens delete through their own task. Otherwise the delete runs on a new thread
     * while the editor goes back without waiting for it.
     */
    private void deleteCurrentImage() {

        // Album screens delete their selection through the activity and reselect on the next back.
        // Other sources need lastSavedUri and delete on a new thread while the editor goes back at
        // once.
        if (getActivity() == null) return;

        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).deleteSelectedItems();
            ((ActivityAlbum) getActivity()).reselectOnNextBack();
        } else {
            if (lastSavedUri == null) {
                Logger.e("Error : Delete failed (mLastSavedUri is null");
                return;
            }
            Thread deleteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (lastSavedUri == null) {
                        Logger.e("Error : Delete failed (mLastSavedUri is null");
                        return;
                    }
                    try {
                        // An existing file is removed by matching its path in the DATA column;
                        // otherwise the URI itself is deleted. Both notify MediaStore observers.
                        File deleteFiles = new File(lastSavedUri.getPath());
                        if (deleteFiles.exists()) {
                            String selection = MediaStore.MediaColumns.DATA + " = ?";
                            String[] selectionArgs = {lastSavedUri.getPath()};

                            getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    selection,
                                    selectionArgs);
                            getActivity().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                        } else {
                            getActivity().getContentResolver().delete(lastSavedUri, null, null);
                            getActivity().getContentResolver().notifyChange(lastSavedUri, null);
                        }
                    } catch (Exception e) {
                        Logger.e("Error : Delete failed " + e.getMessage());
                    }

                    if (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()) {
                        AppConfig.editBitmap.recycle();
                        AppConfig.editBitmap = null;
                    }
                }
            });
            deleteThread.start();
        }
        // The next handleBack releases this fragment, because the image it showed is gone.
        if (!fromAlbum)
            releaseOnBack = true;

        ((ActivityHost) getActivity()).goBack();
    }

    private void shareCurrent() {
        // Only camera and video sources share. A camera photo with a URI is shared at once.
        // Without one, an unsaved photo is saved first and shared when the result arrives; a saved
        // photo shares lastSavedUri. Video goes to shareVideo.
        if (fromCamera) {
            if (!AppConfig.isEditSaved) {
                if (AppConfig.photoUri != null) {
                    shareUri(AppConfig.photoUri);
                } else {
                    shareAfterSave = true;
                    saveWithProgress();
                }
            } else {
                if (AppConfig.photoUri != null) {
                    shareUri(AppConfig.photoUri);
                } else {
                    shareImage();
                }
            }
        } else if (fromVideo) {
            shareVideo();
        }
    }

    /**
     * Sets readyToShow once the image is fully loaded, or for a secondary editor once the surface
     * has data. Until then the navFunction action runs on each call. "filter" opens the filter
     * panel. "filter_experience" also enters experience mode: it shows the experience label, hides
     * the info and OK buttons and centers cancel. The match ignores case, so "FILTER" works.
     */
    private void applyInitialAction() {
        if (readyToShow) return;
        if ((AppConfig.editBitmap != null && gpuView != null && imageLoaded && imageReady) || (!mainEditor && surfaceReady && gpuDataSet))
            readyToShow = true;
        if (navFunction != null) {
            if (navFunction.equalsIgnoreCase("filter")) {
                onClickRipple(filterButton);
            } else if (navFunction.equalsIgnoreCase("filter_experience")) {
                experienceMode = true;
                if (experienceText != null) {
                    experienceText.setVisibility(View.VISIBLE);
                }
                onClickRipple(filterButton);
                if (contentInfoButton != null) {
                    contentInfoButton.setVisibility(View.GONE);
                    rootView.findViewById(R.id.tv_content_info).setVisibility(View.GONE);
                }
                if (okButton != null) {
                    okButton.setVisibility(View.GONE);
                }

                if (cancelButton != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    cancelButton.setLayoutParams(params);
                }
            }
        }
    }

    public void setModeListener(ModeListener modeListener) {
        this.modeListener = modeListener;
    }

    /**
     * Either side under 200 px counts as small, so 150x800 is small and 200x200 is not. Without a
     * usable bitmap the flag keeps its old value.
     */
    private void updateSmallImageFlag() {
        if (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()) {

            if (AppConfig.editBitmap.getWidth() < 200 || AppConfig.editBitmap.getHeight() < 200) {
                smallImage = true;
            } else {
                smallImage = false;
            }
        }
    }

    /**
     * Run by cancel and back in experience mode instead of the normal exit.
     */
    public void setCancelAction(Runnable runnable) {
        cancelAction = runnable;
    }

    /**
     * Tap goes back, a long press shows the unfiltered image, and horizontal flings inside the
     * filter panel call selectNextFilter or selectPreviousFilter.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        public GestureHandler() {
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Claims the gesture while the progress bar shows, and on album pages while the filter
            // panel is open.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                return true;

            if (!fromAlbum)
                return super.onDown(event);

            if (isFilterShowing()) {
                return true;
            } else {
                return super.onDown(event);
            }
        }

        @Override
        public void onShowPress(MotionEvent event) {
            super.onShowPress(event);

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && gpuView != null) {
                touchHandled = true;
                gpuView.setShader(new FilterShader(new BaseFilter()));
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Logger.e("");

            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (touchHandled) return true;

            if (getActivity() != null)
                ((ActivityHost) getActivity()).goBack();

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger.e("");
            try {
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {

                    if (e1.getX() - e2.getX() > swipeDistance) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            return true;
                        if (isFilterShowing() && filterManager != null) {
                            filterManager.selectNextFilter(false);
                        } else if (mainEditor) {
                            if (!fromAlbum && getActivity() != null)
                                ((ActivityHost) getActivity()).goBack();
                            return false;
                        }
                    } else if (e2.getX() - e1.getX() > swipeDistance) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            return true;
                        if (isFilterShowing() && filterManager != null) {
                            filterManager.selectPreviousFilter(false);
                        } else if (mainEditor) {
                            if (!fromAlbum && getActivity() != null)
                                ((ActivityHost) getActivity()).goBack();
                            return false;
                        }
                    }
                } else {

                    if (e1.getY() - e2.getY() > swipeDistance) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            return true;
                        isFilterShowing();
                    } else if (e2.getY() - e1.getY() > swipeDistance) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            return false;
                        if (isFilterShowing()) {
                            handleBack();
                        } else if (mainEditor && getActivity() != null) {
                            if (!fromAlbum && getActivity() != null)
                                ((ActivityHost) getActivity()).goBack();
                            return false;
                        }
                        return true;
                    }

                }
            } catch (Exception ignored) {
            }

            return true;
        }
    }

    /**
     * Set by onShowPress and cleared by the overlay on ACTION_UP after restoring the filter.
     */
    public boolean touchHandled = false;

    private GestureDetector gestureDetector;
    /**
     * Minimum fling travel in pixels; initViews replaces this default with a dimension resource.
     */
    private int swipeDistance = 120;
    private View touchView;
    private int screenWidth;
    /**
     * A URI given to setImageUri before the view existed, loaded from onViewCreated.
     */
    private Uri preloadUri;
    /**
     * Queues a share behind a save. shareCurrent sets it; the save result, resetState,
     * onImageLoaded and onResume clear it.
     */
    private boolean shareAfterSave;


}
