/*
 * Builds a settings panel from the R.xml.setting resource and keeps each user choice both in
 * SharedPreferences and in static AppConfig fields. A background LoadSettingsTask walks the XML
 * and turns each category or item tag into a SettingItem, which reads its own attributes, loads
 * its stored value and wraps itself in a list row. The finished rows then feed a single-column
 * RecyclerView through a FlexibleAdapter. Option rows that share a key are grouped in settingsMap
 * so that one choice redraws its siblings, and a row waiting on a permission, location or folder
 * result is parked in pendingItem until onPermissionResult or onActivityResult finishes it. The
 * static restoreSettings replays the stored values into AppConfig without any UI, and the panel
 * slides in on show and out on hide.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.base.StorageAwareActivity;
import com.cysavan.android.gpulumera.base.TypefaceBaseFragment;
import com.cysavan.android.gpulumera.core.StorageUtils;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.filter.LayoutHelper;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.android.engine.base.device.DeviceChecker;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ActivityHost;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.util.ImageCleaner;
import com.elvaren.base.util.ViewUtils;
import com.elvaren.base.util.log.Logger;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SettingFragment extends TypefaceBaseFragment {
    /**
     * Decides which XML entries shouldSkip drops through their notsupport attribute, so changing
     * it across CAMERA and VIDEO needs a reload.
     */
    private ModeType currentMode = ModeType.CAMERA; //현재 모드
    private View rootView;
    /**
     * The list the adapter shows; each completed load replaces it with a new list rather than
     * filling it in place.
     */
    private ArrayList<IFlexible> items = null; //각각의 항목 정보 Item
    private FlexibleAdapter<IFlexible> adapter; //items 갱신을 위한 adapter
    private GridLayoutManager layoutManager; //리스트 뷰의 레이아웃 매니저
    private RecyclerView recyclerView; //item 리스트 뷰
    private LocationManager locationManager;
    private LocationService locationService;
    /**
     * When true, the isConShot row reports itself disabled through isDisabledByOtherSetting.
     */
    private boolean conShotLocked;
    private PackageManager packageManager;

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;

    /**
     * Either AppConfig.pictailDirectory or a chosen folder; isSelectedOption and getSummary
     * compare it with the default to tell the two save-path options apart.
     */
    private String imageSavePath = null; //앱데이터 저장 위치
    /**
     * While true, handleBackPressed consumes the back press and the panel stays open.
     */
    private boolean closeBlocked;
    private ScaleRelativeLayout closeButton;
    /**
     * At most one load runs at a time, because loadSettings cancels the previous task before
     * starting a new one.
     */
    private LoadSettingsTask loadTask;

    private View dummySoftkeyView;

    /**
     * Maps an option key to every option row carrying it, e.g. "isPicQuality" to the rows with
     * values 0, 1 and 2.
     */
    private HashMap<String, ArrayList<SettingItem>> settingsMap;//관리되는 설정값 리스트 Map
    /**
     * Rows with no notify key that were missing permissions at load time; refreshUnkeyedItems
     * removes them once all their permissions are granted.
     */
    private ArrayList<SettingItem> unkeyedItems;
    /**
     * The row whose change is waiting on a permission dialog, the location settings or a folder
     * picker, and which the result callbacks route back to.
     */
    private SettingItem pendingItem;

    private PermissionCallback permissionCallback;
    private OnSettingChangeListener changeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.trace();

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace();
        View inflatedView = inflater.inflate(R.layout.fragment_setting, container, false);
        rootView = inflatedView;
        // Stays invisible until animateIn's onAnimationStart shows it, so the panel is not drawn
        // in place before it slides up.
        rootView.setVisibility(View.INVISIBLE);
        // Read by the isGeoTag toggle, which checks whether the network location provider is
        // enabled.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        // Must come after rootView is assigned, because initViews looks up its child views in it.
        initViews();

        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.trace();
        super.onActivityCreated(savedInstanceState);
        // Shows the panel the first time; later shows and hides go through onHiddenChanged.
        animateIn();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.trace();
        super.onHiddenChanged(hidden);

        if (hidden) {
            animateOut();
        } else {
            animateIn();
        }
    }

    public interface OnSettingChangeListener {
        void onSettingChanged();
    }

    public void setChangeListener(OnSettingChangeListener listener) {
        this.changeListener = listener;
    }
    /**
     * With the two enum values, the sides match only when the mode is unchanged. For example,
     * setMode(CAMERA) while in CAMERA only prunes the permission rows and redraws, while
     * setMode(VIDEO) from CAMERA rebuilds the list. The field is set before loadSettings because
     * the task's shouldSkip reads it.
     */
    public void setMode(ModeType mode) {
        if (isCameraMode(this.currentMode) == isCameraMode(mode)) {
            this.currentMode = mode;
            refreshUnkeyedItems();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            this.currentMode = mode;
            loadSettings();
        }
    }
    /**
     * cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
     * instead of onPostExecute, so a superseded load never swaps its results in.
     */
    public void loadSettings() {
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }

        loadTask = new LoadSettingsTask();
        loadTask.execute();
    }
    /**
     * Replaces every adapter row with the current items list, then redraws the whole list.
     */
    public void refreshItems() {
        if (adapter != null) {
            adapter.removeRange(0, adapter.getItemCount());
            adapter.addItems(0, items);
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isCameraMode(ModeType mode) {
        return mode == ModeType.CAMERA;
    }

    /**
     * Collects the rows, the groups and the permission rows in its own fields off the main thread,
     * and installs all three together in onPostExecute on the main thread.
     */
    private class LoadSettingsTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<IFlexible> loadedItems;
        private HashMap<String, ArrayList<SettingItem>> loadedMap;
        private ArrayList<SettingItem> loadedUnkeyed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadedItems = new ArrayList<IFlexible>();
            loadedMap = new HashMap<String, ArrayList<SettingItem>>();
            loadedUnkeyed = new ArrayList<SettingItem>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            SettingItem item;
            String key;
            try {
                // Tags are read in document order, so rows appear in the same order as their XML
                // entries.
                XmlResourceParser parser = getResources().getXml(R.xml.setting);
                int eventType = parser.next();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        item = new SettingItem(parser);
                        // Tags other than category and item, and entries that shouldSkip rejects,
                        // leave getItem null and add no row.
                        if (item.getItem() == null) {
                            eventType = parser.next();
                            continue;
                        }
                        // On low-end devices, the isPicQuality options with value 0 or 1 are
                        // dropped here.
                        if (!isItemVisible(item)) {
                            eventType = parser.next();
                            continue;
                        }
                        loadedItems.add(item.getItem());

                        // Only option rows that have a value attribute get a key. For example, the
                        // three isPicQuality options share one list, while categories (value -1)
                        // and toggles (type 2) get none.
                        key = item.getNotifyKey();
                        if (key != null) {
                            if (!loadedMap.containsKey(key)) {
                                loadedMap.put(key, new ArrayList<SettingItem>());
                            }
                            loadedMap.get(key).add(item);
                        } else {
                            // A row without a key is kept aside only if it had ungranted
                            // permissions when loaded.
                            if (item.getPermissions() != null) {
                                loadedUnkeyed.add(item);
                            }
                        }
                    }
                    // Advances after every handled tag; the skip paths above call next themselves
                    // before continuing.
                    eventType = parser.next();
                }

                //모든 설정 항목의 하단에 copyright 정보를 추가
                loadedItems.add(new CopyrightItem("copyright"));
            } catch (Exception e) {
                // On any exception, the partial rows are thrown away and loadedItems becomes null,
                // which onPostExecute then installs as items.
                e.printStackTrace();

                loadedItems.clear();
                loadedItems = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Empties and drops the previous list before the new one takes its place.
            if (items != null) {
                items.clear();
                items = null;
            }

            items = loadedItems;
            // The groups are swapped in with the rows they belong to, so a reload drops the old
            // ones.
            settingsMap = loadedMap;
            unkeyedItems = loadedUnkeyed;
            refreshItems();
            // Drops the task's own reference; from now on only the fragment's items field holds
            // the list.
            loadedItems = null;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            clearLoadedItems();
        }

        /**
         * AsyncTask's onCancelled(Result) calls onCancelled() by default, so clearLoadedItems can
         * run twice; the null check makes the second call harmless.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            clearLoadedItems();
        }

        private void clearLoadedItems() {
            if (loadedItems != null) {
                loadedItems.clear();
            }

            loadedItems = null;
        }

        /**
         * On devices other than low-end ones every row is visible; on low-end devices only
         * isPicQuality rows with isRestricted true are hidden.
         */
        private boolean isItemVisible(SettingItem item) {
            if (DeviceChecker.isLowEndDevice()) {
                if (item.getKey() != null && item.getKey().equals("isPicQuality")) {
                    Logger.debug("sam key : " + item.getKey() + " / " + item.isRestricted());
                    if (item.isRestricted()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    //초기화 함수
    private void initViews() {

        //SharedPreference
        prefs = getActivity().getSharedPreferences(AppConfig.prefName, Context.MODE_PRIVATE);
        // The maps, list and adapter must exist before loadSettings, because they are used until
        // the task swaps its settingsMap, unkeyedItems and items in.
        prefsEditor = prefs.edit();

        // Fresh, empty containers, so that the adapter and the notify methods have something to
        // work on before the first load finishes.
        settingsMap = new HashMap<String, ArrayList<SettingItem>>();
        unkeyedItems = new ArrayList<SettingItem>();
        items = new ArrayList<IFlexible>(); //view 표현을 위한 설정 항목들

        packageManager = rootView.getContext().getPackageManager();//package 관련 클래스

        adapter = new FlexibleAdapter<IFlexible>(items, getActivity());
        adapter.b().setMultiSelect(true).g(false).b(false).c(false);
        adapter.f();

        // Protected so a subclass can supply a different layout manager.
        layoutManager = createLayoutManager(); //리스트 뷰의 레이아웃 매니저

        recyclerView = rootView.findViewById(R.id.lv_navigation);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        closeButton = (ScaleRelativeLayout) rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        LayoutHelper layoutHelper = LayoutHelper.getInstance(getContext());
        // The horizontal padding is replaced only on layouts that need resizing, and the top and
        // bottom padding are kept as they are.
        if (layoutHelper.needsResize()) {
            int recyclerViewPadding = (int) layoutHelper.getDimension(R.dimen.main_page_navigation_padding_lr);
            recyclerView.setPadding(recyclerViewPadding,recyclerView.getPaddingTop(), recyclerViewPadding, recyclerView.getPaddingBottom());
        }

        //설정 항목 목록을 가져옴
        loadSettings();

        // 네비게이션바 영역의 Dummy View
        dummySoftkeyView = rootView.findViewById(R.id.dummy_softkey);
        // Sized to the navigation bar height to reserve that strip at the bottom of the panel.
        DimensionHelper.setViewHeight(AppConfig.navigationBarHeight, dummySoftkeyView);
    }

    @Override
    protected void onViewClicked(View v) {
        super.onViewClicked(v);

        // The close button goes through the same path as the back key, so closeBlocked also
        // applies to it; the returned flag is ignored here.
        int vid = v.getId();
        switch(vid) {
            case R.id.btn_close:
                handleBackPressed();
                break;
        }
    }

    /**
     * One span per row in a one-column grid, so the grid lays out as a plain vertical list.
     */
    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager manager = new SmoothScrollGridLayoutManager(getActivity(), 1);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        manager.setAutoMeasureEnabled(false);

        return manager;
    }

    private void animateIn() {
        Animation slide_in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        // The duration is forced to 300 ms whatever the animation resource says, matching
        // animateOut.
        slide_in.setDuration(300);
        slide_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rootView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.startAnimation(slide_in);
    }

    /**
     * Returns true without doing anything while closing is blocked; otherwise it starts the
     * slide-out and returns false.
     */
    public boolean handleBackPressed() {
        if (closeBlocked) {
            return true;
        }
        SettingFragment.this.animateOut();
        return false;
    }

    @Override
    public void onDestroyView() {
        // Tears down in this order. The location service goes first. The load task is cancelled
        // next, so its onPostExecute cannot write into the fields cleared below. Dropping adapter
        // makes the adapter-guarded methods return early afterwards.
        if (locationService != null) {
            locationService.destroy();
            locationService = null;
        }
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
        if (unkeyedItems != null) {
            unkeyedItems.clear();
            unkeyedItems = null;
        }
        if (settingsMap != null) {
            settingsMap.clear();
            settingsMap = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        if (rootView != null) {
            ViewUtils.releaseView(rootView);
        }
        ImageCleaner.clean();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        Logger.trace();
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.trace();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 9 belongs to the geotag permission request and code 13 to the save-path request;
        // both are issued by requestPermissionCode, and only RESULT_OK is acted on.
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK) {
                if (pendingItem != null) {
                    pendingItem.onActivityResultHandled(requestCode);
                } else {
                    // With no pending row, this scans the shown rows and hands the result to the
                    // first isGeoTag row only.
                    for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                        if (adapter.getItem(i) instanceof SettingItemAdapter) {
                            SettingItem item = ((SettingItemAdapter) adapter.getItem(i)).getItem();
                            if (item != null && "isGeoTag".equals(item.key)) {
                                item.onActivityResultHandled(requestCode);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                if (pendingItem != null) {
                    pendingItem.onActivityResultHandled(requestCode);
                } else {
                    // Same fallback as for code 9, but it targets the first imageSavePathVisible
                    // row.
                    for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                        if (adapter.getItem(i) instanceof SettingItemAdapter) {
                            SettingItem item = ((SettingItemAdapter) adapter.getItem(i)).getItem();
                            if (item != null && "imageSavePathVisible".equals(item.key)) {
                                item.onActivityResultHandled(requestCode);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the row by key among the shown rows and redraws only the first match; it does
     * nothing when the key is null or the view is gone.
     */
    public void notifyItemByKey(String key) {
        if (key == null || adapter == null) return;
        for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
            if (adapter.getItem(i) instanceof SettingItemAdapter) {
                SettingItem item = ((SettingItemAdapter) adapter.getItem(i)).getItem();
                if (item != null && key.equals(item.key)) {
                    item.refreshItemView();
                    return;
                }
            }
        }
    }

    public void refreshSavePathItems() {
        // Redraws both save-path options through their group, with value 0 and no dependency
        // change; the returned flag is discarded.
        notifyKeyChanged("imageSavePathVisible", 0, false);
    }

    /**
     * A null path means the default directory. The path is stored under the row's key, and -1 only
     * redraws the save-path rows.
     */
    public void setImageSavePath(String path) {
        if (path == null) {
            this.imageSavePath = AppConfig.pictailDirectory;
        } else {
            this.imageSavePath = path;
        }

        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePathVisible", this.imageSavePath);
            prefsEditor.apply();
        }
        // Grouped rows always have a value other than -1, so this call matches none of them and
        // simply redraws the group, returning false.
        notifyKeyChanged("imageSavePathVisible", -1, false);
    }

    /**
     * Finds the isFlipLeft row's position by index and redraws only that row.
     */
    public void notifyFlipChanged(boolean isFlipped) {
        if (adapter == null || adapter.getCurrentItems() == null) return;
        for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
            if (adapter.getItem(i) instanceof SettingItemAdapter) {
                SettingItem item = ((SettingItemAdapter) adapter.getItem(i)).getItem();
                if (item != null && "isFlipLeft".equals(item.key)) {
                    adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Redraws every row grouped under key and reports whether a dependency changed. When
     * hasDependencyChanged is already true, the result is true. Otherwise it is true only if some
     * row in the group has a value equal to the one passed in. For example, key isPicQuality with
     * rows 0, 1 and 2: value 1 gives true, value 5 gives false, and an ungrouped key returns the
     * flag it was given.
     */
    public boolean notifyKeyChanged(String key, int value, boolean hasDependencyChanged) {
        boolean result = hasDependencyChanged;
        if (settingsMap.containsKey(key)) {
            ArrayList<SettingItem> affectedItems = settingsMap.get(key);
            for (int i = 0; i < affectedItems.size(); i++) {
                if (affectedItems.get(i).value == value && !hasDependencyChanged) {
                    result = true;
                }
                // Each row's adapter position comes from getGlobalPositionOf, so the rows do not
                // need to be next to each other.
                adapter.notifyItemChanged(adapter.getGlobalPositionOf(affectedItems.get(i).getItem()));
            }
        }
        return result;
    }

    /**
     * hasMissingPermissions also narrows each row's permissions array to what is still missing, so
     * this pass both updates the rows and removes those that are fully granted, before redrawing
     * everything.
     */
    public void refreshUnkeyedItems() {
        if (unkeyedItems != null) {
            Iterator<SettingItem> i = unkeyedItems.iterator();
            while (i.hasNext()) {
                SettingItem item = i.next();
                if (item != null && !item.hasMissingPermissions()) {
                    i.remove();
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setPermissionCallback(PermissionCallback callback) {
        this.permissionCallback = callback;
    }

    public void onPermissionResult(int requestCode, boolean isGranted) {
        Logger.debug("Alex onPerREsult " + isGranted);
        // With no pending row the result is dropped. When granted, the row follows the same path
        // as an activity result: its permissions are cleared, code 13 reruns the save-path choice,
        // and the row is redrawn. When denied, the row is only redrawn, so it keeps showing the
        // unchanged AppConfig value.
        if (pendingItem == null) return;
        if(isGranted) {
            pendingItem.onActivityResultHandled(requestCode);
        } else {
            notifyItemByKey(pendingItem.key);
        }
    }

    @Override
    public void animateOut() {
        Animation slide_out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        slide_out.setDuration(300);
        slide_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The base animateOut runs only once the slide has finished, so the panel stays
                // visible while it moves down.
                SettingFragment.super.animateOut();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.startAnimation(slide_out);
    }

    public enum ModeType {CAMERA, VIDEO}

    /**
     * Puts the stored choices back into AppConfig, so that they hold from the start, before the
     * panel is opened. Keys never stored leave AppConfig as it is.
     */
    public static void restoreSettings(SharedPreferences p) {
        // Uses the contains check because getInt needs a default; an absent key passes null and
        // leaves AppConfig.startPage untouched.
        applyStoredValue("isStartPage", null, p.contains("isStartPage") ? p.getInt("isStartPage", 0) : null);
        // as loadStoredValue: with no stored quality, the one from Remote Config
        applyStoredValue("isPicQuality", null, p.getInt("isPicQuality", p.getInt("isPicQualityFromFirebase", -1)));
        // Same order as the rows, so that the links of applyToggle come out the same.
        for (String key : new String[]{"isAutoSave", "isSaveOrig", "isConShot", "isFlipLeft", "isGeoTag"}) {
            // For example, stored isAutoSave=false, isSaveOrig=true and isConShot=true: isAutoSave
            // false clears isSaveOrig, then isSaveOrig true sets it again, then isConShot true
            // forces isAutoSave on, leaving all three true.
            applyStoredValue(key, p.contains(key) ? p.getBoolean(key, false) : null, null);
        }
        // Reads "imageSavePath", the key applySavePathOption writes, and falls back to the current
        // AppConfig path.
        AppConfig.pictailDirectoryPath = p.getString("imageSavePath", AppConfig.pictailDirectoryPath);
    }

    /**
     * One stored choice into the AppConfig field its row shows, with the links of applyToggle. A
     * null or out-of-range value changes nothing.
     */
    private static void applyStoredValue(String key, Boolean toggle, Integer index) {
        // The index is only used for the two enum keys and must be a valid ordinal. For example,
        // -1 (nothing stored and no remote value) or an index beyond the enum leaves the field
        // untouched.
        if (index != null && index >= 0) {
            if ("isStartPage".equals(key) && index < AppConfig.CameraMode.values().length) {
                AppConfig.startPage = AppConfig.CameraMode.values()[index];
            } else if ("isPicQuality".equals(key) && index < AppConfig.Quality.values().length) {
                AppConfig.qualityLevel = AppConfig.Quality.values()[index];
            }
        }
        if (toggle == null) return;
        // key is never null here, because loadStoredValue returns early on a null key and
        // restoreSettings passes constants; keys outside these five ignore the toggle.
        switch (key) {
            case "isConShot":
                AppConfig.isConShot = toggle;
                // This is the same link as in applyToggle: turning on continuous shooting forces
                // auto-save on.
                if (toggle) AppConfig.isAutoSave = true;
                break;
            case "isAutoSave":
                AppConfig.isAutoSave = toggle;
                if (!toggle) AppConfig.isSaveOrig = false;
                break;
            case "isSaveOrig":
                AppConfig.isSaveOrig = toggle;
                break;
            case "isFlipLeft":
                AppConfig.isFlipLeft = toggle;
                break;
            case "isGeoTag":
                AppConfig.isGeoTag = toggle;
                break;
        }
    }


    /**
     * One XML entry. It holds the parsed attributes and the value loaded from preferences, and it
     * carries the actions that run when its row is used.
     */
    public class SettingItem {
        private String title = "";
        private String summary = "";
        private String key = "";
        private Drawable icon;
        private String[] permissions = null;
        private String permissionMessage;
        private IFlexible flexibleItem;
        /**
         * The option index from the value attribute, or -1 when the attribute is missing, as it
         * always is for categories.
         */
        private int value = -1;
        /**
         * 1 option, 2 toggle, 3 button, 4 banner, -1 unknown; categories keep the default 1.
         */
        private int type = 1;
        /**
         * At most one of these three is filled, depending on the entry's savetype.
         */
        private Boolean toggleValue = null;
        private String stringValue = null;
        private Integer intValue = null;


        public SettingItem(XmlPullParser p) {
            parseFromXml(p);
        }

        public void parseFromXml(XmlPullParser p) {
            // The title and key are read for every tag before the skip check, and a category row
            // uses only the title.
            title = parseTitle(p);
            key = readKey(p);
            if (shouldSkip(p)) {
                flexibleItem = null;
                return;
            }

            switch (p.getName()) {
                case "category": {
                    flexibleItem = new HeaderItem(title);
                    break;
                }
                case "item": {
                    // The value must be parsed before the summary, because
                    // resolveUnsupportedSummary checks for value 2. The key must be read before
                    // the stored value and the permissions, which both use it.
                    value = parseIntValue(p);
                    summary = resolveUnsupportedSummary();
                    loadStoredValue(p);
                    permissions = parseRequiredPermissions(p);
                    icon = parseIcon(p);
                    type = parseType(p);
                    // Built last, so the row sees fully filled fields.
                    flexibleItem = new SettingItemAdapter(this);
                    break;
                }
            }
        }

        private boolean shouldSkip(XmlPullParser p) {
            // Hidden on KitKat; the key check for BlueHawaii ignores case, and no_ad depends on
            // the overridable isNoAdEnabled.
            if ("imageSavePathVisible".equals(key) && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                return true;

            if ("BlueHawaii".equalsIgnoreCase(key))
                return true;

            if ("no_ad".equals(key)) {
                return isNoAdEnabled();
            }

            String notSupport = readNotSupport(p);
            // Compared with the mode name ignoring case, so an entry with notsupport="video" is
            // dropped in VIDEO mode.
            return notSupport != null && currentMode.toString().equalsIgnoreCase(notSupport);
        }

        /**
         * A missing savetype becomes "" in readSaveType, so this switch never sees null and such
         * items load no stored value. The loaded value is put back into AppConfig.
         */
        private void loadStoredValue(XmlPullParser p) {
            if (key == null) return;
            switch (readSaveType(p)) {
                case "string":
                    if ("imageSavePathVisible".equals(key)) {
                        // A one-time conversion. The flag is written first, then the old
                        // "imageSavePath" value is parsed as a URI, turned into a path by
                        // StorageUtils and stored under this row's key.
                        if (!prefs.getBoolean("fixSavePath", false)) {
                            prefsEditor.putBoolean("fixSavePath", true).apply();
                            String mImageSavePath = prefs.getString("imageSavePath", AppConfig.pictailDirectory);
                            Uri mImageSaveUri = Uri.parse(mImageSavePath);
                            mImageSavePath = StorageUtils.getPathFromUri(getActivity(), mImageSaveUri);
                            prefsEditor.putString(key, mImageSavePath).apply();
                        }
                        stringValue = prefs.getString(key, AppConfig.pictailDirectory);
                        // Both save-path options run this step, and the loaded path becomes the
                        // fragment's imageSavePath.
                        imageSavePath = stringValue;
                    } else {
                        stringValue = prefs.getString(key, readDefaultString(p));
                    }
                    break;
                case "boolean":
                    toggleValue = prefs.getBoolean(key, readDefaultBoolean(p));
                    break;
                case "int":
                    // The stored value wins. When the key is absent, the quality from Remote
                    // Config is used, and only if that is also -1 does the XML default apply. For
                    // example, with nothing stored and a remote value of 1, intValue is 1.
                    if ("isPicQuality".equals(key)) {
                        if (prefs.getInt(key, -1) == -1) {
                            int firebaseQuality = prefs.getInt("isPicQualityFromFirebase", -1);
                            if (firebaseQuality == -1) {
                                intValue = prefs.getInt(key, readDefaultInt(p));
                            } else {
                                intValue = firebaseQuality;
                            }
                        } else {
                            intValue = prefs.getInt(key, readDefaultInt(p));
                        }
                    } else {
                        intValue = prefs.getInt(key, readDefaultInt(p));
                    }
                    break;
            }
            // Runs for every entry; string entries pass two nulls and change nothing, and each
            // option of one key pushes the same stored index again.
            applyStoredValue(key, toggleValue, intValue);
        }

        public boolean isSelectedOption() {
            if (key == null) return false;
            switch (key) {
                case "isStartPage":
                    // An option is selected when its value equals the ordinal of the current
                    // AppConfig choice.
                    return AppConfig.startPage.ordinal() == value;
                case "isPicQuality":
                    return AppConfig.qualityLevel.ordinal() == value;
                case "imageSavePathVisible":
                    // Value 0 is the default folder and value 1 a custom one. Default path with
                    // value 0: true != false gives true. Custom path with value 1: false != true
                    // gives true. A null path selects value 1.
                    return (imageSavePath != null && imageSavePath.equals(AppConfig.pictailDirectory)) != (value == 1);
                default:
                    return false;
            }
        }

        public String getNotifyKey() {
            // Only option rows (type 1) with a value attribute are grouped in settingsMap.
            if (value != -1 && type == 1) return key;
            return null;
        }

        public boolean isRestricted() {
            // Used with isPicQuality on low-end devices, where options 0 and 1 are hidden and
            // option 2 gets the unsupported summary instead.
            return (value == 0 || value == 1);
        }

        /**
         * A toggle's state is read from AppConfig rather than from toggleValue, so rows changed
         * through the applyToggle links show their new state when redrawn.
         */
        public boolean getCurrentValue() {
            boolean currentValue = false;

            switch (key) {
                case "isGeoTag":
                    currentValue = AppConfig.isGeoTag;
                    break;
                case "isSaveOrig":
                    // Shows isSaveOrig as off whenever auto-save is off, whatever its own flag
                    // holds.
                    currentValue = AppConfig.isAutoSave && AppConfig.isSaveOrig;
                    break;
                case "isAutoSave":
                    currentValue = AppConfig.isAutoSave;
                    break;
                case "isConShot":
                    currentValue = AppConfig.isConShot;
                    break;
                case "isFlipLeft":
                    currentValue = AppConfig.isFlipLeft;
                    break;
                default:
                    Logger.warn("HJ", "***** Unknown Setting item : " + key);
                    break;
            }
            return currentValue;
        }

        public boolean isDisabledByOtherSetting() {
            // Mirrors the links in applyToggle: isSaveOrig is disabled while auto-save is off, and
            // isAutoSave is disabled while continuous shooting forces it on.
            boolean isDisabledValue = (key.equals("isSaveOrig") && !AppConfig.isAutoSave);
            isDisabledValue = isDisabledValue || (key.equals("isAutoSave") && AppConfig.isConShot);
            isDisabledValue = isDisabledValue || (key.equals("isConShot") && conShotLocked);
            return isDisabledValue;
        }

        private int parseIntValue(XmlPullParser p) {
            int value = -1;
            try {
                // A missing attribute makes parseInt throw, so the result stays -1, and the same
                // happens for text that is not a number.
                value = Integer.parseInt(p.getAttributeValue(null, "value"));
            } catch (Exception e) {
            }
            return value;
        }

        @Nullable
        private String[] parseRequiredPermissions(XmlPullParser p) {
            // Below API 23 permissions are granted at install time, so no row ever asks for them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;

            ArrayList<String> reqPermissions = new ArrayList<>();
            try {
                String permission = p.getAttributeValue(null, "permission");
                if (permission == null) return null;
                // The overlay permission counts as granted when canDrawOverlays allows it;
                // otherwise it is checked like the others.
                if (permission.equals("android.permission.SYSTEM_ALERT_WINDOW")
                        && Settings.canDrawOverlays(getContext())) return null;

                // The attribute lists permissions separated by semicolons, and only the ungranted
                // ones are kept. For example, "A;B" with A granted gives {B}.
                String[] list = permission.split(";");
                int i = 0;
                int listLength = list.length;
                while (i < listLength) {
                    String reqPermission = list[i];
                    if (getActivity().checkSelfPermission(reqPermission) != PackageManager.PERMISSION_GRANTED) {
                        reqPermissions.add(reqPermission);
                    }
                    i++;
                }
            } catch (Exception e) {
                Logger.warn("HJ", "Exception : " + e.toString());
                e.printStackTrace();
            }

            String[] result = null;
            // An empty result becomes null, so getPermissions() != null always means something is
            // still missing.
            if (reqPermissions.size() > 0) {
                result = reqPermissions.toArray(new String[reqPermissions.size()]);
            }
            if (result != null) {
                // The message resource name is built from the lower-cased key, e.g. isGeoTag gives
                // "setting_isgeotag_permission".
                permissionMessage = resolveString("setting_" + key.toLowerCase() + "_permission");
            }
            return result;
        }

        public boolean hasMissingPermissions() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
            ArrayList<String> reqPermissions = new ArrayList<>();
            if (permissions == null || permissions.length <= 0) return false;
            for (String reqPermission : permissions) {
                if (getActivity().checkSelfPermission(reqPermission) != PackageManager.PERMISSION_GRANTED) {
                    reqPermissions.add(reqPermission);
                }
            }
            String[] result = null;
            if (reqPermissions.size() > 0) {
                result = reqPermissions.toArray(new String[reqPermissions.size()]);
            }
            boolean hasMissing = false;
            if (result != null) {
                permissionMessage = resolveString("setting_" + key.toLowerCase() + "_permission");
                hasMissing = true;
            }
            // Overwrites the array with only the still-missing permissions, or null, so a later
            // applyToggle or applyValue skips the request once all are granted.
            permissions = result;
            return hasMissing;
        }

        private Drawable parseIcon(XmlPullParser p) {
            Drawable d = null;
            try {
                String drawableResName = p.getAttributeValue(null, "drawable");
                String packageName = getContext().getApplicationContext().getPackageName();
                if (drawableResName != null) {
                    // The icon is looked up by name in the app package. An unknown name resolves
                    // to id 0, getDrawable throws, and the icon stays null.
                    d = getResources().getDrawable(getResources().getIdentifier(drawableResName, "drawable", packageName));
                }
            } catch (Exception e) {
                Logger.warn("HJ", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return d;
        }

        public Drawable getIcon() {
            return icon;
        }

        private String readSaveType(XmlPullParser p) {
            String saveType = "";
            try {
                saveType = p.getAttributeValue(null, "savetype");
            } catch (Exception e) {
                Logger.warn("HJ", "Exception : " + e.toString());
                e.printStackTrace();
                saveType = "";
            }

            // A missing attribute gives null, which becomes "" so the switch in loadStoredValue
            // never receives null.
            if (saveType == null) {
                saveType = "";
            }

            return saveType;
        }

        private String readNotSupport(XmlPullParser p) {
            String notSupport = null;
            try {
                notSupport = p.getAttributeValue(null, "notsupport");
            } catch (Exception e) {
            }
            return notSupport;
        }

        private String readKey(XmlPullParser p) {
            String defKey = null;
            try {
                // Null for tags without a key attribute, such as most categories; later code
                // checks for null before using it.
                defKey = p.getAttributeValue(null, "key");
            } catch (Exception e) {
                Logger.warn("HJ", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return defKey;
        }

        private boolean readDefaultBoolean(XmlPullParser p) {
            boolean defValue = false;
            try {
                // isFlipLeft ignores the XML default and follows AppConfig.isFlipLeftDefault. For other
                // keys, a missing defaultvalue throws inside the try and gives false.
                if (key.equals("isFlipLeft")) {
                    if (AppConfig.isFlipLeftDefault) {
                        defValue = true;
                    }
                    return defValue;
                }

                String strDefValue = p.getAttributeValue(null, "defaultvalue");
                defValue = strDefValue.equals("true");
            } catch (Exception e) {
            }
            return defValue;
        }

        private int readDefaultInt(XmlPullParser p) {
            int defValue = -1;
            try {
                String strDefValue = p.getAttributeValue(null, "defaultvalue");
                // A missing or non-numeric default gives -1 and a warning in the log.
                defValue = Integer.parseInt(strDefValue);
            } catch (Exception e) {
                Logger.warn("HJ", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return defValue;
        }

        private String readDefaultString(XmlPullParser p) {
            String defValue = null;
            try {
                defValue = p.getAttributeValue(null, "defaultvalue");
            } catch (Exception e) {
                Logger.warn("HJ", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return defValue;
        }

        private String resolveUnsupportedSummary() {
            if (DeviceChecker.isLowEndDevice()) {
                if (key != null && key.equals("isPicQuality")) {
                    if (value == 2) {
                        // Only isPicQuality option 2 on a low-end device gets a summary text;
                        // every other item's summary becomes null.
                        return resolveString("setting_unsupported_device");
                    }
                }
            }
            return null;
        }

        private int parseType(XmlPullParser p) {
            String typeStr = p.getAttributeValue(null, "type");
            // Any other type string gives -1, which has no notify key and no action in runAction.
            switch (typeStr) {
                case "option":
                    return 1;
                case "toggle":
                    return 2;
                case "button":
                    return 3;
                case "banner":
                    return 4;
                default:
                    return -1;
            }
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        public String getSummary() {
            // The custom-folder option shows the chosen path as its summary while it is selected.
            if (("imageSavePathVisible".equals(key)) && value == 1) {
                if (isSelectedOption()) {
                    return imageSavePath;
                }
            }

            return summary;
        }

        public IFlexible getItem() {
            return flexibleItem;
        }

        private String parseTitle(XmlPullParser p) {
            // The string attribute names a string resource; without it the title is null.
            String titleName = p.getAttributeValue(null, "string");
            if (titleName != null && titleName.equals("setting_pic_quality_normal")) {
                String muteString = resolveString("setting_mute_mode");
                String muteResult = null;
                if (muteString != null) {
                    muteResult = " - " + muteString;
                }
                // The normal-quality title gets " - " and the mute-mode text appended, unless that
                // text cannot be resolved.
                return resolveString(titleName) + (muteResult != null ? muteResult : "");
            }
            return resolveString(titleName);
        }

        private String resolveString(String name) {
            if (name == null) return null;

            try {
                // An unknown name gives id 0, getString throws, and the result is null.
                return getString(getResources().getIdentifier(name, "string",
                        getContext().getApplicationContext().getPackageName()));
            } catch (Exception e) {
                Logger.warn("HJ", "Exception : " + e.toString());
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Stores AppConfig.isPolicyWithdrawn as "isPolicyWithdraw" before the onPolicyWithdrawn hook
         * runs.
         */
        public void applyPolicy() {
            if (prefs != null) {
                prefs.edit().putBoolean("isPolicyWithdraw", AppConfig.isPolicyWithdrawn).apply();
            }
            onPolicyWithdrawn();
        }

        public void runAction() {
            // Options and toggles are changed through applyValue and applyToggle; here only
            // buttons (type 3) and banners (type 4) act.
            switch (type) {
                case 3:
                    openLink();
                    break;
                case 4:
                    onBannerClick();
                    break;
                default:
                    break;
            }
        }

        public void onBannerClick() {
            if (key == null) return;
        }

        /**
         * Applies this option row's value and returns whether a dependency changed; it does
         * nothing once onDestroyView has cleared settingsMap.
         */
        public boolean applyValue(boolean hasDependencyChanged) {
            Logger.warn("HJ", title + " : " + value + " / " + hasDependencyChanged);
            if (key == null) return hasDependencyChanged;
            if (settingsMap == null) return hasDependencyChanged;
            boolean isValueChanged = false;
            switch (key) {
                case "isStartPage":
                    AppConfig.CameraMode mode = AppConfig.CameraMode.START_PAGE_MAIN;
                    if (AppConfig.CameraMode.START_PAGE_MAIN.ordinal() == value) {
                        mode = AppConfig.CameraMode.START_PAGE_MAIN;
                    } else if (AppConfig.CameraMode.BEAUTY_CAMERA_FRONT.ordinal() == value) {
                        mode = AppConfig.CameraMode.BEAUTY_CAMERA_FRONT;
                    } else if (AppConfig.CameraMode.FILTER_CAMERA_BACK.ordinal() == value) {
                        mode = AppConfig.CameraMode.FILTER_CAMERA_BACK;
                    }
                    // Compared before the assignment below. A value that matches no mode falls
                    // back to START_PAGE_MAIN, while the raw value is still stored.
                    isValueChanged = AppConfig.startPage.ordinal() != value;
                    AppConfig.startPage = mode;
                    prefsEditor.putInt(key, value);
                    prefsEditor.apply();
                    break;
                case "isPicQuality":
                    AppConfig.Quality level = AppConfig.Quality.HIGH;
                    if (AppConfig.Quality.HIGH.ordinal() == value) {
                        level = AppConfig.Quality.HIGH;
                    } else if (AppConfig.Quality.MEDIUM.ordinal() == value) {
                        level = AppConfig.Quality.MEDIUM;
                    } else if (AppConfig.Quality.NORMAL.ordinal() == value) {
                        level = AppConfig.Quality.NORMAL;
                    }
                    // The listener fires only on a real change to a level other than NORMAL. For
                    // example, HIGH to MEDIUM fires, while MEDIUM to NORMAL and HIGH to HIGH do
                    // not.
                    isValueChanged = AppConfig.qualityLevel != level;
                    AppConfig.qualityLevel = level;
                    prefsEditor.putInt(key, value);
                    prefsEditor.apply();
                    if (changeListener != null && isValueChanged && level != AppConfig.Quality.NORMAL) {
                        changeListener.onSettingChanged();
                    }
                    break;
                // Missing permissions are requested with code 13 and the change stops here.
                // onActivityResultHandled(13) later reruns applySavePathOption.
                case "imageSavePathVisible":
                    if (getPermissions() != null) {
                        requestPermissionCode(13);
                        break;
                    }
                    isValueChanged = applySavePathOption();
                    break;
            }
            if (isValueChanged) {
                // Redraws the sibling options. Since this row is in its own group, a first change
                // with hasDependencyChanged false returns true.
                return notifyKeyChanged(key, value, hasDependencyChanged);
            }
            return hasDependencyChanged;
        }

        public boolean applyToggle(boolean value) {
            boolean hasDependencyChanged = false;
            boolean isSettingModified = true;
            // Toggles form a chain: isConShot on forces isAutoSave on, and isAutoSave off forces
            // isSaveOrig off. isSaveOrig and isAutoSave read and gate on these flags in
            // getCurrentValue and isDisabledByOtherSetting, so their rows are redrawn after each change.
            switch (key) {
                case "isConShot":
                    // Sets the flag and forces auto-save on, then redraws the dependent rows; the
                    // next case clears isSaveOrig when auto-save goes off.
                    AppConfig.isConShot = value;
                    if (AppConfig.isConShot) {
                        AppConfig.isAutoSave = true;
                    }
                    notifyItemByKey("isAutoSave");
                    notifyItemByKey("isSaveOrig");
                    hasDependencyChanged = true;
                    break;
                case "isAutoSave":
                    AppConfig.isAutoSave = value;
                    if (!AppConfig.isAutoSave) {
                        AppConfig.isSaveOrig = false;
                    }
                    notifyItemByKey("isSaveOrig");
                    hasDependencyChanged = true;
                    break;
                case "isSaveOrig":
                    AppConfig.isSaveOrig = value;
                    hasDependencyChanged = true;
                    break;
                case "isFlipLeft":
                    AppConfig.isFlipLeft = value;
                    hasDependencyChanged = true;
                    break;
                // Missing permissions are requested with code 9, and onActivityResult or
                // onPermissionResult finishes the change. With the network provider off, the flag
                // stays false and this row waits as pendingItem while LocationService asks the
                // user to enable location. Until then nothing is stored.
                case "isGeoTag":
                    if (getPermissions() != null) {
                        requestPermissionCode(9);
                        hasDependencyChanged = true;
                        isSettingModified = false;
                    } else {
                        if (value) {
                            // Only the network provider is checked; when it is off, the location
                            // settings are opened instead of setting the flag.
                            boolean isAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            if (isAvailable) {
                                AppConfig.isGeoTag = value;
                                hasDependencyChanged = true;
                            } else {
                                pendingItem = SettingItem.this;
                                AppConfig.isGeoTag = false;
                                isSettingModified = false;
                                locationService = new LocationService(getActivity());
                                locationService.init();
                                locationService.openLocationSettings();
                            }
                        } else {
                            AppConfig.isGeoTag = value;
                            hasDependencyChanged = true;
                        }
                    }
                    break;
                default:
                    Logger.warn("HJ", "***** Unknown Setting item : " + key);
                    hasDependencyChanged = true;
                    isSettingModified = false;
                    break;
            }
            // Only recognised keys are written back; an unknown key still reports a dependency
            // change but is not stored, nor is a geotag waiting on a permission or location.
            if (isSettingModified) {
                // Only this row's key is written. The values forced on linked flags are not
                // stored, and loadStoredValue and restoreSettings recreate them through
                // applyStoredValue.
                prefsEditor.putBoolean(key, value);
                prefsEditor.apply();
            }
            return hasDependencyChanged;
        }

        /**
         * Acts only when the host is an ActivityHost, and for value 1 it must also be a
         * StorageAwareActivity for the cast below. The flag starts true when the current path is a
         * custom one.
         */
        public boolean applySavePathOption() {
            boolean hasDependencyChanged = false;
            if (getActivity() == null) return false;
            if (getActivity() instanceof ActivityHost) {
                if (imageSavePath != null && !imageSavePath.equals(AppConfig.pictailDirectory)) {
                    hasDependencyChanged = true;
                }
                if (value == 0) {
                    // Returning to the default writes both keys and AppConfig's path; it reports a
                    // change only if a custom path was set before.
                    imageSavePath = AppConfig.pictailDirectory;
                    AppConfig.pictailDirectoryPath = imageSavePath;
                    prefsEditor.putString("imageSavePath", AppConfig.pictailDirectory);
                    prefsEditor.putString("imageSavePathVisible", imageSavePath);
                    prefsEditor.apply();
                } else {
                    // Inverts the flag: picking a custom folder while on the default reports a
                    // change, and picking it again while already custom does not; the picker opens
                    // in both cases.
                    hasDependencyChanged = !hasDependencyChanged;
                    ((StorageAwareActivity) getActivity()).openFolderPicker();
                }
            }

            return hasDependencyChanged;
        }

        public void openLink() {
            // Keys not listed here do nothing.
            switch (key) {
                case "give":
                    openMarket();
                    break;
                case "tell":
                    shareApp();
                    break;
                case "email_to":
                    sendFeedbackEmail();
                    break;
                case "privacy":
                    openPrivacyPolicy();
                    break;
                case "no_ad":
                    openNoAd();
                    break;
            }
        }

        public void openNoAd() {
            onNoAdSelected();
        }

        public void openPrivacyPolicy() {
            Uri url = Uri.parse("https://company.example/privacy-policy");
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        }

        public void requestPermissionCode(int requestCode) {
            // Sends the row's still-missing permissions. The row becomes pending only when a
            // callback exists; without one nothing happens.
            if (permissionCallback != null) {
                permissionCallback.requestPermissions(permissions, requestCode);
                pendingItem = SettingItem.this;
            }
        }

        public void refreshItemView() {
            if (adapter != null) {
                // Finds the row's position through its wrapper, so this works wherever the row
                // sits in the list.
                int index = adapter.getGlobalPositionOf(flexibleItem);
                adapter.notifyItemChanged(index);
            }
        }

        public void onActivityResultHandled(int requestCode) {
            // Clearing the permissions lets the next change go through without another request.
            // Code 13 reruns the save-path choice, which for value 1 opens the picker, while any
            // other code, such as 9, only redraws the row.
            permissions = null;
            if (requestCode == 13) applySavePathOption();
            refreshItemView();
        }

        private void sendFeedbackEmail() {
            String logData = null;

            try {
                String osVersion = Build.VERSION.SDK_INT + "";
                String buildNo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                String model = Build.MODEL;
                String brand = Build.BRAND;
                String name = getString(R.string.app_name);
                // One bracketed line: app name, model, app version name, brand, SDK level and
                // "Android"; if the package lookup fails, the text is null.
                logData = "[" + name + " / " + model + " / " + buildNo + " / " + brand + " / " + osVersion + " / " + "Android" + "] \n";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                logData = null;
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            String receiveEmail = "support@company.example";
            String subject = "";

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiveEmail});
            intent.putExtra(Intent.EXTRA_TEXT, logData);

            if (!subject.equals("")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            // The message/rfc822 type limits the chooser to apps that handle mail.
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, getString(R.string.plese_select_mailback)));
        }

        private void openMarket() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        private void shareApp() {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
            // The shared text is the bracketed app name, a line break and the Play Store page for
            // this package.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "[" + getString(R.string.app_name) + "]" + "\n" + "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    /**
     * The disabled, non-selectable footer row that every successful load appends after all the
     * settings.
     */
    private class CopyrightItem extends AbstractFlexibleItem implements IHeader {
        private String itemKey = null;

        public CopyrightItem(String id) {
            setEnabled(false);
            setSelectable(false);
            setDraggable(false);
            itemKey = id;
        }

        @Override
        public CopyrightViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new CopyrightViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
        }

        @Override
        public boolean equals(Object o) {
            // Two footers are equal when they carry the same non-null key.
            if (o != null && o instanceof CopyrightItem) {
                CopyrightItem inItem = (CopyrightItem) o;
                if (inItem.itemKey != null && inItem.itemKey.equals(itemKey)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.line_setting_copyright;
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            // The raw-type call is forwarded to the typed overload, which binds nothing, so the
            // footer text comes entirely from the layout.
            bindViewHolder(adapter, (CopyrightViewHolder) holder, position, payloads);
        }

        public void bindViewHolder(FlexibleAdapter adapter, CopyrightViewHolder holder, int position, List payloads) {
        }

        public class CopyrightViewHolder extends FlexibleViewHolder {
            private TextView copyrightText;

            public CopyrightViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter, true);
                copyrightText = (TextView) view.findViewById(R.id.tv_copyright);
                LayoutHelper layoutHelper = LayoutHelper.getInstance(view.getContext());
                layoutHelper.applyFont(Fonts.filterFont, R.dimen.main_page_navigation_copyright_font_size, copyrightText);
                // The header margins and height are replaced only on layouts that need resizing.
                if (layoutHelper.needsResize()) {
                    RelativeLayout titleLayout = (RelativeLayout) view.findViewById(R.id.ly_navigation_header);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                    params.topMargin = (int) layoutHelper.getDimension(R.dimen.main_page_navigation_header_margin_top);
                    params.height = (int) layoutHelper.getDimension(R.dimen.main_page_navigation_copyright_height);
                    titleLayout.setLayoutParams(params);

                    params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                    params.rightMargin = (int) layoutHelper.getDimension(R.dimen.main_page_navigation_copyright_margin_right);
                    titleLayout.setLayoutParams(params);
                }
            }
        }
    }


    /**
     * Empty hook that a subclass can override; openNoAd calls it for the no_ad button.
     */
    protected void onNoAdSelected() {
    }

    /**
     * The host runs the request, and onPermissionResult must get the same code back, because code
     * 13 reruns the save-path choice.
     */
    public interface PermissionCallback {
        void requestPermissions(String[] permissions, int requestCode);
    }

    protected boolean isNoAdEnabled() {
        // Returning false keeps the no_ad row in the list, since shouldSkip drops it only when
        // this returns true.
        return false;
    }

    /**
     * Empty hook that a subclass can override; it runs after applyPolicy has stored the withdrawal
     * flag.
     */
    protected void onPolicyWithdrawn() {
    }

}
