/*
 * Groups items of one kind into keyed category buckets. It tracks a current bucket and a selected
 * item within it, and saves user choices through a LocalContentStore. Subclasses fill the buckets
 * through the prepareItems and setupItems hooks, which run from the constructor. The key -2 holds
 * favourites, which can be liked, reordered and restored. Navigation walks the items of the
 * current bucket and, when cycling is enabled, moves across buckets in their insertion order.
 * Enabled and liked items are written as a JSON array under optionsKey and read back by
 * loadOptions, which must run after construction because it reads through the store.
 */
package com.elvaren.android.filter.store;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.elvaren.android.filter.model.Effect;
import com.elvaren.android.filter.model.SortableFilterItem;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CategoryManager<T extends SortableFilterItem> {
    /**
     * Insertion-ordered so that nextBucket and previousBucket step through categories in the order
     * they were first created. Keys are compared with equals, so the special keys must be Integer
     * values such as -2 and -3 to match.
     */
    protected LinkedHashMap<Object, CategoryBucket> buckets;
    protected Context context;
    private Resources resources;
    private LinkedList<SelectionListener> listeners;
    private LocalContentStore store;
    public ArrayList<ChangeListener> changeListeners;
    /**
     * Preference key under which saveOptions writes, and loadOptions reads, the JSON array of item
     * options.
     */
    public final String optionsKey = "new_options";

    /**
     * Bucket of currentKey as resolved by selectBucket. It is null until a key is selected or when
     * the key has no bucket, and most lookups then return null or -1.
     */
    private CategoryBucket currentBucket = null;
    /**
     * Last item passed to setCurrentAt, kept even when no bucket is selected; it may differ from
     * the bucket's own current item.
     */
    private T currentItem;
    private Object currentKey;

    public enum MoveResult {
        Failed,
        MoveContent,
        MoveCategory
    }

    /**
     * Set through setCycleFlags. cycleCategories makes moves past either end continue in the
     * neighbouring non-empty bucket. cycleContent wraps within the current bucket and is only
     * consulted when cycleCategories is false.
     */
    private boolean cycleCategories = false;
    private boolean cycleContent = false;

    /**
     * Subclasses return true to get a favourites bucket at key -2 created during initialisation
     * and to make that bucket editable.
     */
    public boolean hasFavorites() {
        return false;
    }

    /**
     * Only the favourites (-2) can be reordered by the user.
     */
    public boolean isCategoryEditable(Object category) {
        return hasFavorites() && Integer.valueOf(-2).equals(category);
    }
    protected abstract void prepareItems();
    protected abstract void setupItems();
    protected abstract void refreshItems();
    public abstract String getStorageName();
    public abstract Effect createItem(String type, String data);

    public CategoryManager(Context context) {
        initialize(context);
    }

    /**
     * The steps run in a fixed order. The application context is kept rather than the caller's,
     * and buckets and listener lists exist before prepareItems runs. The favourites bucket is
     * added after whatever prepareItems created, so it follows those buckets in navigation order.
     * The store is built only then, because its constructor restores effects through createItem
     * and reads getStorageName. These hooks run inside the superclass constructor, so subclass
     * field initialisers have not yet run when they are called.
     */
    private void initialize(Context context) {
        this.context = context.getApplicationContext();
        this.resources = this.context.getResources();
        this.buckets = new LinkedHashMap<>();
        this.listeners = new LinkedList<>();
        this.changeListeners = new ArrayList<>();
        prepareItems();

        if (hasFavorites()) {
            // -2 is the favorites category
            getOrCreateBucket(-2, false);
        }

        this.store = new LocalContentStore(this);
        onInitialized();
        setupItems();
    }

    public Resources getResources() {
        return resources;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the existing bucket when the key is present, so needItemMap only matters on the
     * first call. A bucket created without the id map cannot be searched with findItem or getById.
     */
    public CategoryBucket getOrCreateBucket(Object category, boolean needItemMap) {
        if (!hasBucket(category)) {
            buckets.put(category, new CategoryBucket(needItemMap));
        }
        return buckets.get(category);
    }

    /**
     * Creates missing buckets with an id map, so items added here can later be found by id.
     */
    public void addItem(Object category, T item) {
        CategoryBucket bucket = this.getOrCreateBucket(category, true);
        bucket.addItem(item);
    }

    /**
     * Returns null for any index outside 0..size-1 or when no bucket is selected. moveNext and
     * movePrevious rely on that null to detect the ends of the list.
     */
    public T getItemAt(int index) {
        T result = null;
        if (currentBucket != null) {
            if (currentBucket.getItems() != null) {
                if (currentBucket.getItems().size() > 0) {
                    if (index >= 0) {
                        if (index < currentBucket.getItems().size()) {
                            result = currentBucket.getItems().get(index);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lookup goes through the bucket's id map only, so it returns null for a bucket created
     * without one, even if the item is in its list.
     */
    public T findItem(Object category, String id) {
        T result = null;
        CategoryBucket bucket = getBucket(category);
        if (bucket != null) {
            result = bucket.getById(id);
        }
        return result;
    }

    public T findItemInCurrent(String id) {
        T result = null;
        if (currentBucket != null) {
            result = currentBucket.getById(id);
        }
        return result;
    }

    public boolean isSpecialKey(Object key) {
        return (key != null && (key.equals(-2) || key.equals(-3)));
    }

    /**
     * Scans buckets in insertion order and returns the first match. With specials false the
     * buckets at -2 and -3 are skipped, so a favourite is still found in its ordinary category.
     */
    public T findItemAnywhere(String id, boolean specials) {
        T result = null;
        CategoryBucket b;
        for (Map.Entry<Object, CategoryBucket> e : buckets.entrySet()) {
            if (specials || !isSpecialKey(e.getKey())) {
                b = e.getValue();
                if (b == null) continue;
                result = b.getById(id);
                if (result != null) break;
            }
        }
        return result;
    }

    /**
     * Uses the item's position in the current bucket, which is -1 when the item is not there.
     * setCurrentAt still records the item and notifies listeners with that -1.
     */
    public final boolean selectItem(T item) {
        int index = indexInCurrent(item);
        return setCurrentAt(index, item);
    }

    protected final int indexInCurrent(T item) {
        int result = -1;
        if (currentBucket != null) {
            if (currentBucket.getItems() != null) {
                result = currentBucket.getItems().indexOf(item);
            }
        }
        return result;
    }

    protected final int indexIn(CategoryBucket bucket, T item) {
        int result = -1;
        if (bucket != null) {
            if (bucket.getItems() != null) {
                result = bucket.getItems().indexOf(item);
            }
        }
        return result;
    }

    /**
     * Listeners are notified before the bucket's index is updated, so inside onSelected
     * getCurrentIndex still returns the previous position. Returns false without notifying when
     * the item is null or no bucket is selected, but currentItem is overwritten either way.
     */
    public boolean setCurrentAt(int index, T item) {
        boolean result = false;
        currentItem = item;
        if (item != null) {
            if (currentBucket != null) {
                result = true;
                notifySelected(currentKey, item, index);
                currentBucket.setIndex(index, item);
            }
        }
        return result;
    }

    public T getCurrentItem() { return currentItem; }

    /**
     * Reads the item stored in the bucket by setIndex, so unlike getCurrentItem it follows the
     * selected bucket. It is null after a bucket switch until something is selected there.
     */
    public T getSelectedItem() {
        T result = null;
        if (currentBucket != null) {
            if (currentBucket.getCurrent() != null) {
                result = currentBucket.getCurrent();
            }
        }
        return result;
    }
    public int getCurrentIndex() {
        return currentBucket != null ? currentBucket.getIndex() : -1;
    }

    public int getPreviousIndex() {
        return currentBucket != null ? currentBucket.getPreviousIndex() : -1;
    }

    public boolean isCurrent(Object key) {
        return currentBucket != null && currentBucket == getBucket(key);
    }

    /**
     * Stores the key even when it has no bucket; currentBucket then becomes null and navigation
     * returns Failed.
     */
    public CategoryBucket selectBucket(Object key) {
        currentKey = key;
        currentBucket = getBucket(key);
        return currentBucket;
    }

    protected boolean hasBucket(Object category) {
        return buckets != null && buckets.containsKey(category);
    }

    public final CategoryBucket getBucket(Object category) {
        return buckets != null && category != null ? buckets.get(category) : null;
    }

    public final ArrayList<T> getItems(Object category) {
        CategoryBucket bucket = getBucket(category);
        return bucket != null ? bucket.getItems() : null;
    }

    public final ArrayList<T> getCurrentItems() {
        return currentBucket != null ? currentBucket.getItems() : null;
    }

    public Object getCurrentKey() { return currentKey; }

    /**
     * Returns -1, not 0, when no bucket is selected, so callers computing count - 1 get -2 and
     * their last >= 0 checks fail.
     */
    public int getCurrentCount() {
        int result = -1;
        if (currentBucket != null) {
            if (currentBucket.getItems() != null) {
                result = currentBucket.getItems().size();
            }
        }
        return result;
    }

    /**
     * Does nothing when no favourites bucket exists. The reported index is the new item's position
     * at the end of the list, e.g. 3 when the bucket held three items before.
     */
    public void addFavorite(T what) {
        CategoryBucket bucket = getBucket(-2);
        if (bucket != null) {
            if (what != null) {
                bucket.addItem(what);
                what.setLiked(true);
                ArrayList<T> items = bucket.getItems();
                final int index = items != null ? items.size() - 1 : -1;
                notifyAdded(what, index);
            }
        }
    }

    /**
     * The index is taken before removal, so listeners get the position the item had, or -1 if it
     * was not in favourites. Listeners are notified in both cases.
     */
    public void removeFavorite(T what) {
        CategoryBucket bucket = getBucket(-2);
        if (bucket != null) {
            if (what != null) {
                ArrayList<T> items = bucket.getItems();
                final int index = items != null ? items.indexOf(what) : -1;
                bucket.removeItem(what);
                what.setLiked(false);
                notifyRemoved(what, index);
            }
        }
    }

    protected void notifyAdded(T what, int index) {
        if (changeListeners != null) {
            if (changeListeners.size() > 0) {
                for (ChangeListener cl : changeListeners) {
                    if (cl != null) {
                        cl.onItemAdded(what, index);
                    }
                }
            }
        }
    }

    protected void notifyRemoved(T what, int index) {
        if (changeListeners != null) {
            if (changeListeners.size() > 0) {
                for (ChangeListener cl : changeListeners) {
                    if (cl != null) {
                        cl.onItemRemoved(what, index);
                    }
                }
            }
        }
    }

    public boolean isPersistent() { return true; }
    /**
     * Options are written even when isPersistent returns false; only the store's effects and files
     * depend on it.
     */
    public void persist() {
        // Persist state
        saveOptions();
        if (isPersistent() && getStore() != null) {
            getStore().save();
        }
    }

    public void onInitialized() {}
    /**
     * Used when nothing was saved yet: the current enabled and liked state becomes the stored
     * baseline before subscribers are told options are ready.
     */
    protected void resetOptions() {
        saveOptions();
        onOptionsLoaded();
    }

    public void onOptionsLoaded() {}
    /**
     * Each saved entry is matched by category and id, and its visible flag is applied. If it
     * carries a -2 order, it joins the favourites. Favourites are sorted by descending order and
     * appended directly to the bucket's list, bypassing addItem and the change listeners. An empty
     * saved array skips onOptionsLoaded. A parse error stops the loop and leaves the entries
     * applied so far in place.
     */
    public void loadOptions() {
        String savedOptions = store.getPref(optionsKey);
        if (savedOptions == null) {
            resetOptions();
        } else {
            try {
                JSONArray options = new JSONArray(savedOptions);
                if (options.length() > 0) {
                    ArrayList<OrderedEntry> entries = new ArrayList<>();
                    JSONObject entry;
                    T found;
                    for (int i = 0; i < options.length(); i++) {
                        entry = (JSONObject)options.get(i);
                        // findItem only sees buckets with an id map, so entries whose category is
                        // missing or has no map are skipped.
                        found = findItem(entry.getInt("category"), entry.getString("id"));
                        if (found != null) {
                            if (entry.has("visible")) {
                                // "visible" is written only for enabled items. Disabled items
                                // saved because they are liked keep their current enabled state
                                // here.
                                found.setEnabled(entry.getBoolean("visible"));
                            }
                            if (entry.has("-2")) {
                                OrderedEntry oe = new OrderedEntry(found);
                                oe.setOrder(entry.getInt("-2"));
                                entries.add(oe);
                            }
                        }
                    }

                    T content;
                    CategoryBucket bucket = getBucket(-2);
                    // Entries are collected first and sorted afterwards, so favourites come back
                    // in their saved order rather than in the order the array lists them.
                    if (entries.size() > 0) {
                        if (bucket != null) {
                            Collections.sort(entries);
                            for (int i = 0; i < entries.size(); i++) {
                                content = entries.get(i).getItem();
                                content.setLiked(true);
                                bucket.getItems().add(content);
                            }
                        }
                    }

                    onOptionsLoaded();
                }
            } catch (JSONException ex) {
                Logger.log("Robin", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Collects enabled or liked items from every bucket except favorites; only buckets with an id
     * map contribute. Entries are keyed by id, so an id found in several buckets keeps its first
     * position but takes the last item.
     */
    public void saveOptions() {
        // Insertion-ordered map keyed by id, so each id is written once.
        LinkedHashMap<String, OrderedEntry> entries = new LinkedHashMap<>();
        LinkedHashMap<String, T> items;
        T content;
        for (Map.Entry<Object, CategoryBucket> entry : buckets.entrySet()) {
            // Favourites are not collected here; their order is added to entries from the other
            // buckets by applyOrder below.
            if (!entry.getKey().equals(-2)) {
                try {
                    items = entry.getValue().getItemMap();
                    if (items != null) {
                        for (Map.Entry<String, T> e : items.entrySet()) {
                            content = e.getValue();
                            if (content != null) {
                                if (content.isEnabled() || content.isLiked()) {
                                    entries.put(content.getId(), new OrderedEntry(content));
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.log("Robin", "Exception e : " + ex.toString());
                    ex.printStackTrace();
                }
            }
        }

        if (entries.size() > 0) {
            // Adds a -2 field to each collected item that is also a favourite.
            applyOrder(entries, -2);
            JSONArray options = new JSONArray();
            for (Map.Entry<String, OrderedEntry> o : entries.entrySet()) {
                options.put(o.getValue().toJson());
            }
            if (options.length() > 0) {
                store.putPref(optionsKey, options.toString());
            }
        } else {
            // An explicit empty array is stored so that the next loadOptions finds a value and
            // does not reset.
            store.putPref(optionsKey, "[]");
        }
    }

    /**
     * Counts down from the number of entries, so the first item of the ofKey bucket gets the
     * highest value. With three entries and favourites A then B, A gets 3 and B gets 2, and
     * sorting by descending order restores A before B. Favourites without an entry are skipped and
     * do not use up a number.
     */
    protected void applyOrder(LinkedHashMap<String, OrderedEntry> options, Object ofKey) {
        int order = options.size();
        ArrayList<T> items = getItems(ofKey);
        OrderedEntry oe;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                oe = options.get(items.get(i).getId());
                if (oe != null) {
                    // The field name is the key's string form, so for -2 it is "-2", the name
                    // loadOptions checks for.
                    oe.putField(""+ofKey, order);
                    order--;
                }
            }
        }
    }

    /**
     * Pairs an item with the JSON object saved for it, plus an order used only when loading; the
     * order comes from setOrder, not from the JSON.
     */
    protected class OrderedEntry implements Comparable {
        private T item;
        private JSONObject json;
        private int order;

        public OrderedEntry(T item) {
            this.item = item;
            this.json = new JSONObject();
            if (item != null) {
                try {
                    this.json.put("category", item.getCategory());
                    this.json.put("id", item.getId());
                    if (item.isEnabled()) {
                        this.json.put("visible", this.item.isEnabled());
                    }
                } catch (JSONException ex) {
                    Logger.log("Robin", "Exception : " + ex.toString());
                    ex.printStackTrace();
                }
            }
        }

        public T getItem() { return item; }

        public void setOrder(int order) { this.order = order; }
        public int getOrder() { return order; }

        public void putField(String key, int value) {
            try {
                json.put(key, value);
            } catch (JSONException ex) {
                Logger.log("Robin", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
        }

        public JSONObject toJson() { return this.json; }

        @Override
        public int compareTo(Object o) {
            return this.compareOrder((OrderedEntry)o);
        }

        /**
         * Reversed comparison: the larger order sorts first, so Collections.sort yields descending
         * order.
         */
        public int compareOrder(OrderedEntry value) {
            if (getOrder() < value.getOrder()) return 1;
            else if (getOrder() > value.getOrder()) return -1;
            else return 0;
        }
    }

    protected final void setCycleFlags(boolean categoryCycle, boolean contentCycle) {
        cycleCategories = categoryCycle;
        cycleContent = contentCycle;
    }

    /**
     * Steps to the next item in the current bucket. At the end of the list with category cycling,
     * it moves bucket by bucket until one has items, selects its first item and returns
     * MoveCategory; buckets are told apart by the identity of their item lists. For example, with
     * buckets A, B and C, the last item of A selected and B empty, it skips B and selects C's
     * first item. If B and C are both empty, it comes back to A and selects index 0 with
     * MoveContent. Without category cycling, cycleContent wraps to index 0.
     */
    @NonNull
    public MoveResult moveNext() {
        T next = null;
        MoveResult result = MoveResult.Failed;
        ArrayList list;
        if (currentBucket != null) {
            if (currentBucket.getItems() != null) {
                final int target = currentBucket.getIndex() + 1;
                next = getItemAt(target);
                if (next != null) {
                    setCurrentAt(target, next);
                    result = MoveResult.MoveContent;
                } else {
                    // No next, probably end of the list.
                    if (cycleCategories) {
                        // Advance to the next category
                        list = currentBucket.getItems();
                        nextBucket();
                        // The list is unchanged when there is only one bucket or currentKey was
                        // not found among the keys; the first item is then selected and
                        // MoveCategory reported.
                        if (list == currentBucket.getItems()) {
                            // No category to advance to
                            setCurrentAt(0, getItemAt(0));
                            result = MoveResult.MoveCategory;
                        } else {
                            // Move until we find the next non-empty category
                            while (list != currentBucket.getItems()) {
                                if (currentBucket.getItems() != null) {
                                    if (currentBucket.getItems().size() > 0) {
                                        next = getItemAt(0);
                                        if (next != null) {
                                            setCurrentAt(0, next);
                                            return MoveResult.MoveCategory;
                                        }
                                    }
                                }
                                nextBucket();
                            }
                            if (list == currentBucket.getItems()) {
                                // Cycled around completely
                                next = getItemAt(0);
                                if (next != null) {
                                    setCurrentAt(0, next);
                                    result = MoveResult.MoveContent;
                                }
                            }
                        }
                    } else {
                        // No cycling
                        if (cycleContent) {
                            setCurrentAt(0, getItemAt(0));
                            result = MoveResult.MoveContent;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Mirrors moveNext going backwards. At the start of the list it selects the last item of the
     * nearest earlier non-empty bucket, or wraps to the last item of the same bucket. Each branch
     * checks that the bucket has items before selecting, so an empty bucket returns Failed.
     */
    @NonNull
    public MoveResult movePrevious() {
        T previous = null;
        MoveResult result = MoveResult.Failed;
        ArrayList list;
        if (currentBucket != null) {
            if (currentBucket.getItems() != null) {
                final int target = currentBucket.getIndex() - 1;
                previous = getItemAt(target);
                if (previous != null) {
                    setCurrentAt(target, previous);
                    result = MoveResult.MoveContent;
                } else {
                    // No previous
                    if (cycleCategories) {
                        list = currentBucket.getItems();
                        previousBucket();
                        if (list == currentBucket.getItems()) {
                            int last = getCurrentCount() - 1;
                            if (last >= 0) {
                                setCurrentAt(last, getItemAt(last));
                                result = MoveResult.MoveCategory;
                            }
                        } else {
                            while (list != currentBucket.getItems()) {
                                if (currentBucket.getItems() != null) {
                                    if (currentBucket.getItems().size() > 0) {
                                        int last = getCurrentCount() - 1;
                                        if (last >= 0) {
                                            setCurrentAt(last, getItemAt(last));
                                            return MoveResult.MoveCategory;
                                        }
                                    }
                                }
                                // No items here, jump to the previous category
                                previousBucket();
                            }
                            if (list == currentBucket.getItems()) {
                                // Completed a cycle
                                int last = getCurrentCount() - 1;
                                if (last >= 0) {
                                    setCurrentAt(last, getItemAt(last));
                                    result = MoveResult.MoveContent;
                                }
                            }
                        }
                    } else {
                        if (cycleContent) {
                            int last = getCurrentCount() - 1;
                            if (last >= 0) {
                                setCurrentAt(last, getItemAt(last));
                                result = MoveResult.MoveContent;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Snapshots the keys in insertion order, finds currentKey and selects the key after it,
     * wrapping from the last key to the first. For example, keys [1, 2, -2] with current -2
     * selects 1. Returns Failed and changes nothing when currentKey is null or absent.
     */
    @NonNull
    public MoveResult nextBucket() {
        Object[] keys = buckets.keySet().toArray();
        MoveResult result = MoveResult.Failed;
        if (keys != null && keys.length > 0) {
            Object next = null;
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(currentKey)) {
                    i++;
                    if (i < keys.length) {
                        next = keys[i];
                    } else {
                        next = keys[0];
                    }
                    break;
                }
            }
            if (next != null) {
                if (next.equals(-2)) {
                    selectBucket(-2);
                }
                selectBucket(next);
                result = MoveResult.MoveCategory;
            }
        }
        return result;
    }

    /**
     * Same walk from the end: the key before currentKey is selected, and the first key wraps to
     * the last. For example, keys [1, 2, -2] with current 1 selects -2.
     */
    @NonNull
    public MoveResult previousBucket() {
        Object[] keys = buckets.keySet().toArray();
        MoveResult result = MoveResult.Failed;
        if (keys != null && keys.length > 0) {
            Object previous = null;
            for (int i = keys.length - 1; i >= 0; i--) {
                if (keys[i].equals(currentKey)) {
                    // 'i' - 1 can be < 0.. handle that
                    if (--i < 0) {
                        // It's the first key, wrap around to the last one
                        previous = keys[keys.length - 1];
                    } else {
                        // There's another before it, select that one!
                        previous = keys[i];
                    }
                    break;
                }
            }
            if (previous != null) {
                if (previous.equals(-2)) {
                    selectBucket(-2);
                }
                selectBucket(previous);
                result = MoveResult.MoveCategory;
            }
        }
        return result;
    }

    public LocalContentStore getStore() { return store; }

    /**
     * Called from setCurrentAt; null entries in the listener list are skipped.
     */
    protected void notifySelected(Object categoryKey, T item, int index) {
        if (listeners != null) {
            if (listeners.size() > 0) {
                for (SelectionListener l : listeners) {
                    if (l != null) {
                        l.onSelected(categoryKey, item, index);
                    }
                }
            }
        }
    }

    public interface SelectionListener<T> {
        void onSelected(Object categoryKey, T item, int index);
    }

    public interface ChangeListener<T> {
        void onItemAdded(T what, int index);
        void onItemRemoved(T what, int index);
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    public void addSelectionListener(SelectionListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void removeSelectionListener(SelectionListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Holds one category's items in display order, an optional id map and the bucket's own
     * selection. Moving between buckets keeps each bucket's last index and item.
     */
    public class CategoryBucket {
        private ArrayList<T> items;
        private LinkedHashMap<String, T> itemsById;
        private int index;
        private int previousIndex;
        private T current;

        /**
         * The index field starts at 0, so setIndex first records 0 as previous. initCollections
         * then resets previousIndex to -1, leaving both index and previousIndex at -1.
         */
        public CategoryBucket(boolean needItemMap) {
            setIndex(-1, null);
            initCollections(needItemMap);
        }

        private void initCollections(boolean needItemMap) {
            previousIndex = -1;
            items = new ArrayList<>();
            if (needItemMap) {
                itemsById = new LinkedHashMap<>();
            }
        }

        /**
         * Shifts the old index into previousIndex on every call, including a repeated selection of
         * the same index.
         */
        public void setIndex(int index, T currentItem) {
            this.previousIndex = this.index;
            this.index = index;
            this.current = currentItem;
        }

        public int getIndex() { return index; }
        public int getPreviousIndex() { return previousIndex; }
        public T getCurrent() { return current; }

        public ArrayList<T> getItems() { return items; }
        public T getById(String id) { return itemsById != null ? itemsById.get(id) : null; }
        /**
         * Null items are ignored. A second item with the same id is kept in the list as well, but
         * it replaces the earlier one in the id map.
         */
        public void addItem(T item) {
            if (item != null) {
                if (items != null) {
                    items.add(item);
                }
                if (itemsById != null) {
                    itemsById.put(item.getId(), item);
                }
            }
        }

        /**
         * Removes the first equal item from the list and drops the id entry, even if that entry
         * maps to a different item with the same id.
         */
        public void removeItem(T item) {
            if (item != null) {
                if (items != null) {
                    items.remove(item);
                }
                if (itemsById != null) {
                    itemsById.remove(item.getId());
                }
            }
        }
        public LinkedHashMap<String, T> getItemMap() { return this.itemsById; }
    }
}
