/*
 * Loads the beauty filter catalog from a bundled JSON asset into numbered category buckets on an
 * io thread, then on the main thread restores each category's last filter, the selected category,
 * saved strengths and the old liked list from shared preferences before signalling readiness.
 * Completion of setupItems sets ready and runs readyCallback, which calls finishInitialization
 * once and then the ready listener. Switching builds a FilterShader on a background thread from
 * exposure, vignette and pipeline settings, then on the main thread rebuilds currentFilter and
 * hands the shader to filter listeners. The preferences, currentFilter, exposureChain,
 * filterSettings and the static vignetteMode are shared by these paths.
 */
package com.elvaren.android.filter.manager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.elvaren.android.engine.config.PrefsConstants;
import com.elvaren.android.engine.filter.FilterFactory;
import com.elvaren.android.engine.filter.FilterNode;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.filter.RenderFilter;
import com.elvaren.android.engine.filter.RenderOptions;
import com.elvaren.android.filter.store.CategoryManager;
import com.elvaren.android.filter.model.Effect;
import com.elvaren.android.filter.model.FilterPipeline;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.model.SimpleSyncableVo;
import com.elvaren.base.util.AssetUtils;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is created lazily by getInstance; filters use category keys 0 to 3, and key
 * -2 is the bucket that restoreLikedFilters fills and getCategoryName calls Star.
 */
public class BeautyFilterManager extends CategoryManager<FilterVo> {

    protected static BeautyFilterManager instance;
    protected final static Object instanceLock = new Object();
    protected FilterPipeline filterSettings;
    /**
     * When true and filterSettings is set, every RenderFilter that is built copies the pipeline's
     * main filter and blur settings.
     */
    protected boolean useSettings = true;
    /**
     * Rebuilt by refreshLookupFilter; until then it is null, so setFilterIntensity returns without
     * doing anything.
     */
    protected FilterNode currentFilter;
    protected Random random = new Random();
    protected SharedPreferences.Editor prefsEditor;
    protected SharedPreferences preferences;
    /**
     * Set by beginSwitching before a move, and cleared only when an applyFilterFull build
     * completes or fails.
     */
    protected boolean switching = false;
    private int forceShowCount = 2;
    private String lastName = "";
    /**
     * Set on the main thread once the catalog load completes, and also by clearReadyListener.
     */
    private boolean ready = false;
    /**
     * Guards finishInitialization so defaults are loaded and init listeners are called at most
     * once.
     */
    private boolean initialized = false;
    private OnReadyListener readyListener;
    private ArrayList<OnInitListener> initListeners;
    private ArrayList<OnRenderListener> renderListeners = new ArrayList<>();
    /**
     * Created by the first setFilterSettings call; before that, setExposure only stores the value
     * and notifies no one.
     */
    private FilterNode exposureChain;

    /**
     * -1 means no exposure has been set, and applyFilterFull then leaves the chain's intensity as
     * it is.
     */
    private int exposure = -1;
    private boolean featureEnabled = false;

    protected BeautyFilterManager(Context context) {
        super(context);
        setCycleFlags(true, true);
    }

    /**
     * If the first call passes a null context, no instance is made and null is returned; once an
     * instance exists, the context argument is ignored.
     */
    public static BeautyFilterManager getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null && context != null) {
                    instance = new BeautyFilterManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Static, so it applies to every build; -1 turns it off, and only 0 adds a centred preview
     * vignette, and only for items whose active flag is set.
     */
    public static int vignetteMode = -1;

    @Override
    protected void prepareItems() {
        // The editor is kept so that later intensity, category and migration writes can share it.
        preferences = getContext().getSharedPreferences(PrefsConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();

        initListeners = new ArrayList<>();
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Moves the stored liked list, a JSON array of objects with cate and name, into favorites, but
     * only when bucket -2 exists and is still empty. Entries whose category bucket or id cannot be
     * found are skipped. Any parse or key error is logged and ends the move before the key is
     * removed, so a later run reads it again.
     */
    private void restoreLikedFilters() {
        String stringPrevList = preferences.getString("E.arrListLike_new", new JSONArray().toString());
        try {
            JSONArray listLike = new JSONArray(stringPrevList);
            if (listLike.length() > 0) {
                CategoryBucket bucket = getBucket(-2);

                if (bucket == null) {
                    return;
                }

                ArrayList items = bucket.getItems();

                if (items == null) {
                    return;
                }

                // Favorites that already hold items are left alone, and the stored key is kept.
                if (items.size() > 0) {
                    return;
                }

                for (int i = 0; i < listLike.length(); i++) {
                    JSONObject item = (JSONObject) listLike.get(i);

                    CategoryBucket categoryBucket = getBucket(item.getInt("cate"));
                    if (categoryBucket != null) {
                        FilterVo vo = categoryBucket.getById(item.getString("name"));

                        if (vo == null) { continue; }

                        addFavorite(vo);
                    }
                }

                // Removing the key after a full pass makes the migration run only once.
                if (prefsEditor != null) {
                    prefsEditor.remove("E.arrListLike_new");
                    prefsEditor.apply();
                }
            }

        } catch (Exception e) {
            Logger.error("HJ", "Exception : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Restores each category's last-used item, using the given default names when none is stored,
     * then selects the stored category mode, which defaults to 1.
     */
    protected void loadDefaults() {
        int category = preferences.getInt("BEAUTY_FILTER_CATE_MODE", 1);

        restoreLastFilter("lastBeautyFilterNameCn", "Oops", 3);

        restoreLastFilter("lastBeautyFilterNameClassic", "Champagne", 0);

        restoreLastFilter("lastBeautyFilterNameSelfie", "BarbiePink", 1);

        restoreLastFilter("lastBeautyFilterNameUnique", "LookAtMe", 2);

        // Mode 5 selects by the last liked name instead: if that name is found in category 2,
        // bucket 2 is selected and 2 replaces 5 in preferences. If it is not found, no bucket is
        // selected here.
        if (category == 5) {
            FilterVo vo = findItemAnywhere(preferences.getString("lastBeautyFilterNameLike", ""), false);

            if (vo != null) {
                selectBucket(vo.getCategory());
                prefsEditor.putInt("BEAUTY_FILTER_CATE_MODE", vo.getCategory());
                prefsEditor.apply();

            }
        } else {
            selectBucket(category);
        }

        strengthOf(getSelectedItem());

        restoreLikedFilters();

        state = FilterState.START;

        reload();
    }

    public void reload() {
        loadForceShowCount();
    }

    public void loadForceShowCount() {
        forceShowCount = preferences.getInt("filterForceShowCount", 2);
    }

    /**
     * Returns early on any null argument or on an unknown bucket; otherwise it sets the bucket's
     * index to the position of the stored id, or of the default id when nothing is stored.
     */
    protected void restoreLastFilter(String name, String defaultValue, Object category) {
        if (name == null || defaultValue == null || category == null) {
            return;
        }

        String lastFilterName = preferences.getString(name, defaultValue);
        CategoryBucket bucket = getBucket(category);
        if (bucket == null) {
            return;
        }

        FilterVo vo = bucket.getById(lastFilterName);

        bucket.setIndex(indexIn(bucket, vo), vo);
    }

    @Override
    protected void setupItems() {
        // refreshItems runs on an io thread, and completion is observed on the main thread. An
        // error only logs, so ready stays false and no ready callback fires.
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> subscriber) {
                refreshItems();

                subscriber.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onNext(Void value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("HJ", "Exception e: " + e.toString());
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        ready = true;
                        if (readyCallback != null) {
                            readyCallback.onReady();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                });
    }

    /**
     * A null context or malformed JSON returns with nothing loaded, yet setupItems still completes
     * and signals ready with empty buckets.
     */
    @Override
    protected void refreshItems() {
        Context context = getContext();

        if (context == null) {
            return;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(AssetUtils.readAsset(context, "filter_beauty_new.json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null) {
            return;
        }

        // Premium filters go to category 3, classic to 0, selfie to 1 and unique to 2, and each
        // uses its own thumbnail drawable prefix.
        parseFilterArray(json, "premium_filters", "p_filter_thumb_", 3);
        parseFilterArray(json, "classic_filters", "c_filter_thumb_", 0);
        parseFilterArray(json, "selfie_filters", "filter_thumb_", 1);
        parseFilterArray(json, "unique_filters", "u_filter_thumb_", 2);
    }

    /**
     * The try surrounds the whole loop, so one bad item stops the rest of its array, while the
     * other arrays are still parsed by their own calls.
     */
    protected void parseFilterArray(JSONObject json, String name, String prefix, int category) {
        try {
            JSONArray array = json.getJSONArray(name);
            for (int n = 0; n < array.length(); n++) {
                JSONObject item = (JSONObject) array.get(n);

                String id = item.getString("id");

                // For example, id "B-Cross" with prefix "c_filter_thumb_" becomes the drawable
                // name "c_filter_thumb_b_cross".
                String newFilename = id.toLowerCase().replace("-", "_").replace(".", "_").replace(" ", "_");
                String filename = prefix + newFilename;
                // getIdentifier returns 0 when no drawable matches, and the item then falls back
                // to the original thumbnail below.
                int thumbnailResId = getResources().getIdentifier(filename, "drawable", getContext().getPackageName());

                // A strength saved under "beauty_<category>_<id>", such as "beauty_1_BarbiePink",
                // overrides the JSON value; items with no strength in JSON keep -1 and are marked
                // featured instead.
                int strength = -1;
                if (!item.isNull("strength")) {
                    String strengthKey = "beauty_" + category + "_" + id;
                    strength = preferences.getInt(strengthKey, item.getInt("strength"));
                }

                boolean isEnablePreviewFilter = true;
                if (!item.isNull("isEnablePreviewFilter")) {
                    isEnablePreviewFilter = item.getBoolean("isEnablePreviewFilter");
                }

                String displayName = id;
                if (!item.isNull("name")) {
                    displayName = item.getString("name");
                }

                String oldname = id;
                if (!item.isNull("oldname")) {
                    oldname = item.getString("oldname");
                }

                // Color.parseColor throws on a malformed value, which ends this array through the
                // catch below.
                String color = "#54CDC3";
                if (!item.isNull("color")) {
                    color = item.getString("color");
                }

                FilterVo vo = new FilterVo();
                vo.setId(id);
                vo.setName(displayName);
                // The thumbnail path takes oldname, or the id when oldname is absent.
                vo.setThumbnailPath(oldname);
                vo.setEnabled(false);

                vo.setColor(Color.parseColor(color));
                vo.setCategory(category);
                if (thumbnailResId == 0) {
                    thumbnailResId = com.elvaren.android.filter.R.drawable.filter_thumb_original;
                }
                vo.setThumbResId(thumbnailResId);
                if (strength == -1) {
                    vo.setFeatured(true);
                } else {
                    vo.setStrength(strength);
                }
                vo.setActive(isEnablePreviewFilter);

                addItem(category, vo);
            }
        } catch (Exception e) {
            Logger.error("HJ", "Exception e: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * hasFavorites always returns true here, so loadOptions runs on every first initialization,
     * after the defaults are loaded and before the init listeners are called.
     */
    protected void finishInitialization() {
        if (!initialized) {
            initialized = true;

            loadDefaults();

            if (hasFavorites()) {
                loadOptions();
            }

            notifyInitListeners();
        }
    }

    /**
     * Always non-null, so the null checks before calling it always pass.
     */
    private OnReadyListener readyCallback = new OnReadyListener() {
        @Override
        public void onReady() {
            finishInitialization();
            // Both callers run this only when ready is true, so the outer listener fires whenever
            // one is set.
            if (readyListener != null && ready) {
                readyListener.onReady();
            }
        }
    };

    /**
     * Calls the callback at once when setup has completed, so a listener set after that is still
     * notified; otherwise setup completion calls it.
     */
    public void setReadyListener(OnReadyListener listener) {
        readyListener = listener;
        if (readyCallback != null && ready) {
            readyCallback.onReady();
        }
    }

    /**
     * Only when a listener was set, this drops it and forces ready to true, so a later
     * setReadyListener fires at once even if the catalog has not finished loading.
     */
    public void clearReadyListener() {
        if (readyListener != null) {
            readyListener = null;
            ready = true;
        }
    }

    /**
     * initListeners is created in prepareItems; each listener is called in insertion order.
     */
    protected void notifyInitListeners() {
        if (initListeners == null || initListeners.size() <= 0) {
            return;
        }

        for (OnInitListener listener : initListeners) {
            listener.onInit();
        }
    }

    /**
     * Called synchronously from the move methods, before the asynchronous shader build has
     * finished.
     */
    public void notifyRenderListeners(MoveResult direction, int prevIndex, int curIndex, boolean showAll) {
        if (renderListeners != null) {
            for (OnRenderListener listener : renderListeners) {
                listener.onRender(direction, prevIndex, curIndex, showAll);
            }
        }
    }

    public interface OnInitListener {
        void onInit();
    }

    /**
     * Null listeners are ignored here, but addFilterListener accepts them, and its notify loops
     * skip nulls instead.
     */
    public void addRenderListener(OnRenderListener listener) {
        if (renderListeners == null || listener == null) {
            return;
        }

        renderListeners.add(listener);
    }

    public interface OnRenderListener {

        void onRender(MoveResult direction, int prevIndex, int curIndex, boolean showAll);
    }

    private ArrayList<OnFilterChangedListener> filterListeners = new ArrayList<>();

    public void addFilterListener(OnFilterChangedListener listener) {
        if (filterListeners == null) {
            return;
        }

        filterListeners.add(listener);
    }

    public void removeFilterListener(OnFilterChangedListener listener) {
        if (filterListeners == null) {
            return;
        }

        filterListeners.remove(listener);
    }

    /**
     * This creates the exposure chain on first use, which setSettings does not, so only after this
     * call does setExposure reach a filter node and notify listeners.
     */
    public void setFilterSettings(FilterPipeline pipeline) {
        if (exposureChain == null) {
            exposureChain = new FilterNode(null);
        }

        filterSettings = pipeline;
    }

    public void setSettings(FilterPipeline pipeline) {
        this.filterSettings = pipeline;
    }

    /**
     * The value is kept even without a chain, so applyFilterFull can apply it later.
     */
    public void setExposure(int exposure) {
        this.exposure = exposure;
        if (exposureChain != null) {
            exposureChain.setIntensity(exposure);
            notifyFilterChanged();
        }
    }

    /**
     * The rounded value is both applied and saved. For example, 43 becomes 50, and with saving on
     * it is stored under the same beauty_<category>_<id> key that parseFilterArray reads on the
     * next load.
     */
    public void setFilterIntensity(int intensity, boolean isSaveFilterIntensity) {
        if (currentFilter == null) {
            return;
        }

        int tmpIntensity = roundIntensity(intensity);

        currentFilter.setIntensity(tmpIntensity);
        notifyFilterChanged();

        if (isSaveFilterIntensity && getSelectedItem() != null && prefsEditor != null) {
            String strengthKey = "beauty_" + getSelectedItem().getCategory() + "_" + getSelectedItem().getId();
            prefsEditor.putInt(strengthKey, tmpIntensity);
            prefsEditor.apply();
            getSelectedItem().setStrength(tmpIntensity);
        }
    }

    public void setFeatureEnabled(boolean enabled) {
        featureEnabled = enabled;
    }

    /**
     * createFilter and createPreviewFilter build the same shader; switchFilterAsync uses the first
     * and applyFilterFull the second, so subclasses can override each one separately.
     */
    protected FilterShader createFilter(RenderOptions options, FilterVo vo, boolean isCapture) {
        return FilterFactory.getInstance().create(getContext(), vo.getCategory(), vo.getName(), options, isCapture);
    }

    protected FilterShader createPreviewFilter(RenderOptions options, FilterVo vo, boolean isCapture) {
        return FilterFactory.getInstance().create(getContext(), vo.getCategory(), vo.getName(), options, isCapture);
    }

    /**
     * Builds on a computation thread, leaves the switching flag unchanged and always reports
     * takePhoto as false to listeners, whatever isCapture is.
     */
    public void switchFilterAsync(final boolean isCapture) {

        final FilterVo item = getCurrentItem();

        if (item == null) {
            return;
        }

        Observable.create(new ObservableOnSubscribe<FilterShader>() {
            @Override
            public void subscribe(ObservableEmitter<FilterShader> subscriber) {
                Logger.debug("randomFilter switchfilter " + vignetteMode);
                RenderOptions options = new RenderOptions();

                // Adds the exposure node's option to this build when a chain exists.
                if (exposureChain != null) {
                    exposureChain.apply(options, RenderOptions.Type.EXPOSURE);
                }

                if (item.isActive() && vignetteMode > -1) {
                    if (vignetteMode == 0) {
                        options.add(RenderOptions.Type.PREVIEW_VIGNETTE,
                                new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.85f);
                    }
                }

                FilterShader dst = createFilter(options, item, isCapture);

                // Pipeline settings are copied only onto RenderFilter shaders; other shader types
                // are passed on as built.
                if (useSettings && (dst instanceof RenderFilter) && filterSettings != null) {
                    dst.setMainFilter(filterSettings.getMainFilter());
                    dst.setVerticalBlur(filterSettings.getVerticalBlur());
                    dst.setHorizontalBlur(filterSettings.getHorizontalBlur());
                }

                subscriber.onNext(dst);
                subscriber.onComplete();
                Logger.debug("randomFilter switchfilter end");
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FilterShader>() {
                    @Override
                    public void onNext(FilterShader value) {
                        // Runs on the main thread, where intensity and listeners are changed too,
                        // and replaces currentFilter for the selected item.
                        refreshLookupFilter();
                        onFilterReady(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("HJ", "Exception : " + e.toString());
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    public void onFilterReady(FilterShader dst) {
                        Logger.debug("randomFilter switchfilter notified");
                        notifyFilterSelected(dst, item, false);
                    }
                });
    }

    public void applyFilter(final boolean isCapture, boolean applyExposure) {
        applyFilterWithOptions(isCapture, applyExposure, false);
    }

    public void applyFilterWithOptions(final boolean isCapture, final boolean applyExposure, final boolean silent) {
        applyFilterFull(isCapture, applyExposure, silent, false);
    }

    /**
     * silent builds the shader without notifying listeners; plainFilter builds a plain RenderFilter
     * without the item's own filter.
     */
    public void applyFilterFull(final boolean isCapture, final boolean applyExposure,
                                final boolean silent, final boolean plainFilter) {
        // The item is captured before the asynchronous build, so a later move does not change
        // which filter this call delivers.
        final FilterVo item = getCurrentItem();

        Logger.error("HJ", "filter : " + ((item == null) ? "Null" : item.getId()) + " / isBackground : " + isCapture);

        if (item == null) {
            return;
        }

        Observable.create(new ObservableOnSubscribe<FilterShader>() {
            @Override
            public void subscribe(ObservableEmitter<FilterShader> subscriber) {
                Logger.debug("riui randomFilter switchfilter " + vignetteMode);
                RenderOptions options = new RenderOptions();

                if (exposureChain != null) {
                    exposureChain.apply(options, RenderOptions.Type.EXPOSURE);

                    // The stored exposure is pushed into the chain only when one has been set and
                    // the caller asks for it.
                    if (exposure >= 0 && applyExposure) {
                        exposureChain.setIntensity(exposure);
                    }
                }

                if (item.isActive() && vignetteMode > -1) {
                    if (vignetteMode == 0) {
                        options.add(RenderOptions.Type.PREVIEW_VIGNETTE,
                                new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.85f);
                    }
                }

                FilterShader dst;

                // The plain path skips the item's factory filter and adds an exposure option only
                // when applyExposure is true.
                if (plainFilter) {
                    if (applyExposure) {
                        options.add(RenderOptions.Type.EXPOSURE);
                    }
                    dst = new RenderFilter(options);
                } else {
                    dst = createPreviewFilter(options, item, isCapture);
                }

                if (useSettings && (dst instanceof RenderFilter) && filterSettings != null) {
                    dst.setMainFilter(filterSettings.getMainFilter());
                    dst.setVerticalBlur(filterSettings.getVerticalBlur());
                    dst.setHorizontalBlur(filterSettings.getHorizontalBlur());
                }

                subscriber.onNext(dst);
                subscriber.onComplete();
                Logger.debug("randomFilter switchfilter end");
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FilterShader>() {
                    @Override
                    public void onNext(FilterShader value) {
                        // Runs on the main thread, where intensity and listeners are changed too,
                        // and replaces currentFilter for the selected item.
                        refreshLookupFilter();
                        onFilterReady(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Cleared on failure as well, so an error does not leave the manager
                        // marked as switching.
                        switching = false;
                        Logger.error("HJ", "Exception : " + e.toString());

                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        switching = false;
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    public void onFilterReady(FilterShader dst) {
                        Logger.debug("randomFilter switchfilter notified");

                        // A silent build still rebuilds currentFilter in onNext; only the listener
                        // callbacks are skipped.
                        if (!silent) {
                            notifyFilterSelected(dst, item, isCapture);
                        }
                    }
                });
    }

    /**
     * Returns null for a null key, which throws inside the try, or for any non-numeric text; "3"
     * gives 3 and "abc" gives null.
     */
    private Integer parseIntOrNull(Object item) {
        Integer value = null;

        try {
            value = Integer.parseInt(item.toString());
        } catch (Exception e) {

        }

        return value;
    }

    /**
     * For key 1, the six listed ids leave currentFilter unchanged, and the other ids map to their
     * own nodes, such as Mosaic to PIXELLATE. Every other numeric key gets a plain LOOKUP node.
     * The item's strength is then applied without saving it.
     */
    public void refreshLookupFilter() {
        FilterVo vo = getSelectedItem();
        Integer currentKey = parseIntOrNull(getCurrentKey());

        if (vo == null || currentKey == null) {
            return;
        }

        if (currentKey == 1) {
            String name = vo.getId();

            if (!name.equals("Sketch")
                    && !name.equals("B-Cross")
                    && !name.equals("Sobel-B")
                    && !name.equals("Painting")
                    && !name.equals("X-ray")
                    && !name.equals("4-Picaso")) {
                FilterFactory factory = FilterFactory.getInstance();

                if (name.equals("Monster")) {
                    currentFilter = new FilterNode(factory.createLookup(), RenderOptions.Type.STRETCHDISTORTION);
                } else if (name.equals("W-Cross")) {
                    currentFilter = new FilterNode(factory.createLookup(), RenderOptions.Type.CROSSHATCH);
                } else if (name.equals("Sobel-W")) {
                    currentFilter = new FilterNode(factory.createSobel());
                } else if (name.equals("CarToon")) {
                    currentFilter = new FilterNode(factory.createCartoon());
                } else if (name.equals("Picaso")) {
                    currentFilter = new FilterNode(factory.createPicaso());
                } else if (name.equals("Mosaic")) {
                    currentFilter = new FilterNode(factory.createLookup(), RenderOptions.Type.PIXELLATE);
                } else {
                    currentFilter = new FilterNode(factory.createLookup(), RenderOptions.Type.LOOKUP);
                }

                setFilterIntensity(strengthOf(vo), false);
            }
        } else {
            currentFilter = new FilterNode(FilterFactory.getInstance().createLookup(), RenderOptions.Type.LOOKUP);
            setFilterIntensity(strengthOf(vo), false);
        }
    }

    /**
     * Returns 0 for no item.
     */
    public int strengthOf(FilterVo vo) {
        if (vo == null) {
            return 0;
        }

        return vo.getStrength();
    }

    /**
     * Category 3 and any other unmapped key give an empty string.
     */
    public String getCategoryName() {
        int category = (int) getCurrentKey();
        String filterType = "";

        switch (category) {
            case 0:
                filterType = "Classic";
                break;
            case 1:
                filterType = "Selfie";
                break;
            case 2:
                filterType = "Unique";
                break;
            case -2:
                filterType = "Star";
                break;
            default:
                break;
        }

        return filterType;
    }

    /**
     * Reports an intensity or exposure change without a new shader, iterating the live list.
     */
    public void notifyFilterChanged() {
        if (filterListeners != null) {
            for (OnFilterChangedListener listener : filterListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onFilterReset();
            }
        }
    }

    public void notifyFilterSelected(FilterShader dst, FilterVo vo, boolean takePhoto) {
        if (filterListeners != null) {
            // Iterating a copy lets a listener add or remove filter listeners during its callback
            // without a ConcurrentModificationException.
            ArrayList<OnFilterChangedListener> copy = new ArrayList<>(filterListeners);

            for (OnFilterChangedListener listener : copy) {
                if (listener == null) {
                    continue;
                }
                listener.onFilterSelected(dst, vo, takePhoto);
            }
        }
    }

    /**
     * The direction is returned at once, while the shader for the new item is delivered later on
     * the main thread; render listeners are told synchronously with showAll set to true.
     */
    @NonNull
    public MoveResult selectNextFilter(boolean applyExposure) {
        beginSwitching();

        MoveResult direction = super.moveNext();

        int cur = getCurrentIndex();

        applyFilter(false, applyExposure);

        notifyRenderListeners(direction, getPreviousIndex(), cur, true);

        return direction;
    }

    /**
     * Same as selectNextFilter, but moves to the previous item.
     */
    @NonNull
    public MoveResult selectPreviousFilter(boolean applyExposure) {
        beginSwitching();

        MoveResult direction = super.movePrevious();

        int cur = getCurrentIndex();

        applyFilter(false, applyExposure);

        notifyRenderListeners(direction, getPreviousIndex(), cur, false);

        return direction;
    }

    /**
     * Set to START by loadDefaults; other values come only through setState.
     */
    private FilterState state;

    public FilterState getState() {
        return state;
    }

    public void setState(FilterState state) {
        this.state = state;
    }

    public interface OnReadyListener {
        void onReady();
    }

    /**
     * -1 means nothing is selected.
     */
    public int getSelectedStrength() {
        if (getSelectedItem() != null) {
            return getSelectedItem().getStrength();
        }

        return -1;
    }

    /**
     * The type string picks which model parses the data, and unknown types yield null.
     */
    @Override
    public Effect createItem(String type, String data) {
        Effect item;
        if (FilterVo.isFilterVoType(type)) {
            item = new FilterVo().fromJson(data);
        } else if (SimpleSyncableVo.isSimpleSyncableType(type)) {
            item = new SimpleSyncableVo().fromJson(data);
        } else {
            item = null;
        }

        return item;
    }

    @Override
    public boolean hasFavorites() {
        return true;
    }

    @Override
    public String getStorageName() {
        return "filter";
    }

    public enum FilterState {
        START,
        SWIPE,
        RANDOM,
        SELECT,
        SHOT,
        NONE
    }

    public interface OnFilterChangedListener {
        void onFilterReset();

        void onFilterSelected(FilterShader dst, FilterVo vo, boolean isBackground);
    }

    /**
     * Cleared again only through applyFilterFull's completion or error.
     */
    public void beginSwitching() {
        switching = true;
    }

    // Rounds 0..99 up to a multiple of ten, so a multiple of ten stays as it is (0..4 become 0);
    // other values pass through.
    public int roundIntensity(int intensity) {
        int tmpIntensity = intensity;

        // For example, 4 gives 0, 5 and 10 give 10, 37 gives 40 and 95 gives 100, while -1, 100
        // and 150 are returned unchanged.
        if (intensity >= 0 && intensity < 5) tmpIntensity = 0;
        else if (intensity >= 5 && intensity <= 10) tmpIntensity = 10;
        else if (intensity > 10 && intensity <= 20) tmpIntensity = 20;
        else if (intensity > 20 && intensity <= 30) tmpIntensity = 30;
        else if (intensity > 30 && intensity <= 40) tmpIntensity = 40;
        else if (intensity > 40 && intensity <= 50) tmpIntensity = 50;
        else if (intensity > 50 && intensity <= 60) tmpIntensity = 60;
        else if (intensity > 60 && intensity <= 70) tmpIntensity = 70;
        else if (intensity > 70 && intensity <= 80) tmpIntensity = 80;
        else if (intensity > 80 && intensity <= 90) tmpIntensity = 90;
        else if (intensity > 90 && intensity < 100) tmpIntensity = 100;

        return tmpIntensity;
    }
}
