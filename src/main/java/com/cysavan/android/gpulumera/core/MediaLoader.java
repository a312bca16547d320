/*
 * Chained setters configure the loader, then load copies those settings into a Query and start
 * runs it. The read is posted to the main queue, done on a new thread and posted back. There a
 * generation check drops the results of loads started before cancel. Item queries are kept in
 * pagedQuery so loadMore can continue from their offset and hasMore; folder queries never are.
 * Each Query carries its own running, offset and hasMore.
 */
package com.cysavan.android.gpulumera.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.gallery.GalleryItem;
import com.cysavan.android.gpulumera.model.AlbumItem;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images or videos from MediaStore, newest first, off the main thread, and
 * hands them to the target list on the main thread before calling the listener.
 * With the item class AlbumItem it lists the folders (the all-album first) with their counts;
 * otherwise it loads GalleryItems of one folder (or of all) a page at a time, loadMore reading the
 * next page of the last item load.
 */
public class MediaLoader {
    /**
     * Static and writable; its value when folders are read names the all-media entry.
     */
    public static String allAlbumName = "All";
    /**
     * Rows read per item page.
     */
    private static final int PAGE_SIZE = 60;
    /**
     * MediaStore column holding the folder (bucket) name.
     */
    private static final String BUCKET = "bucket_display_name";

    public enum MediaType {IMAGES, VIDEOS}

    public interface OnLoadListener {
        void onLoaded();
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only AlbumItem switches to folder listing; any other class loads GalleryItems.
     */
    private Class<?> itemClass = GalleryItem.class;
    private List<Object> target;
    private MediaType mediaType = MediaType.IMAGES;
    private String folder;
    private OnLoadListener listener;
    /**
     * Raised by cancel; each load records the value it started with.
     */
    private int generation = 0;
    private Query pagedQuery;

    public MediaLoader(Context context) {
        // Keeps the application context, not the caller's.
        this.context = context.getApplicationContext();
    }

    public MediaLoader setItemClass(Class<?> itemClass) {
        this.itemClass = itemClass;
        return this;
    }

    @SuppressWarnings("unchecked")
    public MediaLoader setTarget(ArrayList<?> target) {
        // Unchecked cast: the loader adds GalleryItem or AlbumItem rows, so the list must accept
        // them.
        this.target = (List<Object>) target;
        return this;
    }

    public MediaLoader setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * Limits item loads to one folder (bucket display name); null loads every folder.
     */
    public MediaLoader setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public MediaLoader setListener(OnLoadListener listener) {
        this.listener = listener;
        return this;
    }

    public void load() {
        Query query = new Query();
        query.folders = itemClass == AlbumItem.class;
        query.target = target;
        query.video = mediaType == MediaType.VIDEOS;
        query.folder = folder;
        // Folder loads leave pagedQuery alone, so loadMore keeps paging the last item list.
        if (!query.folders) pagedQuery = query;
        // A fresh load reads from offset 0 and replaces the target's contents.
        start(query, true);
    }

    /**
     * Appends the next page of the last item load; does nothing while a page is loading or when
     * everything has been read.
     */
    public void loadMore() {
        Query query = pagedQuery;
        // The running check keeps two pages from reading the same offset.
        if (query == null || query.running || !query.hasMore) return;
        start(query, false);
    }

    /**
     * Results of the loads started so far are dropped.
     */
    public void cancel() {
        generation++;
    }

    private void start(final Query query, final boolean replace) {
        // The generation and the listener are captured now; setting another listener later affects
        // only later loads.
        final int started = generation;
        final OnLoadListener loadListener = listener;
        // Set on the caller's thread before anything is queued, so an immediate loadMore sees the
        // load in progress.
        query.running = true;
        // The thread starts from the main queue, so what the caller posts right after load() runs
        // before the results arrive.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Object> rows = new ArrayList<>();
                        try {
                            // After an exception, the rows read so far are still delivered and the
                            // listener still called.
                            if (query.folders) readFolders(query, rows);
                            else readItems(query, replace ? 0 : query.offset, rows);
                        } catch (Exception e) {
                            Logger.e("media load failed : " + e.getMessage());
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared even for dropped results, so the query can page again.
                                query.running = false;
                                // After cancel, the results are dropped: the target, the offset
                                // and the listener are left untouched.
                                if (started != generation) return;
                                if (query.target != null) {
                                    if (replace) {
                                        // a reload keeps the marks of the rows already listed
                                        for (Object row : rows) {
                                            // Finds the earlier row through indexOf, which relies
                                            // on the items' equals, and carries its selected mark
                                            // to the new GalleryItem.
                                            int old = query.target.indexOf(row);
                                            if (old >= 0 && row instanceof GalleryItem)
                                                ((GalleryItem) row).selected = ((GalleryItem) query.target.get(old)).selected;
                                        }
                                        // Cleared only after the marks are copied from it.
                                        query.target.clear();
                                    }
                                    query.target.addAll(rows);
                                }
                                // Example: a load of 60 rows gives offset 60, a loadMore of 25
                                // more gives 85, and a reload resets the offset to its own row
                                // count.
                                if (!query.folders) query.offset = (replace ? 0 : query.offset) + rows.size();
                                if (loadListener != null) loadListener.onLoaded();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private Uri contentUri(Query query) {
        return query.video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    private String selection(Query query, boolean withFolder) {
        // With "image/%" or "video/%" as the argument, LIKE matches every image or every video
        // MIME type.
        String selection = MediaStore.MediaColumns.MIME_TYPE + " LIKE ?";
        if (withFolder && query.folder != null) selection += " AND " + BUCKET + " = ?";
        return selection;
    }

    private String[] selectionArgs(Query query, boolean withFolder) {
        String mime = query.video ? "video/%" : "image/%";
        if (withFolder && query.folder != null) return new String[]{mime, query.folder};
        return new String[]{mime};
    }

    /**
     * Ties in DATE_ADDED are broken by _ID, so the order and therefore the pages stay stable.
     */
    private static final String ORDER = MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC";

    private void readItems(Query query, int offset, List<Object> rows) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DATE_ADDED, "datetaken", "width", "height", query.video ? "duration" : "orientation"};
        Cursor cursor = context.getContentResolver().query(contentUri(query), projection,
                selection(query, true), selectionArgs(query, true), ORDER);
        if (cursor == null) return;
        try {
            // An offset past the end, or an empty result, means nothing more to read.
            if (!cursor.moveToPosition(offset)) {
                query.hasMore = false;
                return;
            }
            do {
                GalleryItem item = new GalleryItem();
                item.id = cursor.getInt(0);
                item.path = cursor.getString(1);
                item.filePath = item.path;
                item.title = cursor.getString(2);
                long added = cursor.getLong(3);
                item.dateAdded = String.valueOf(added);
                long taken = cursor.getLong(4);
                // DATE_ADDED is in seconds and datetaken in milliseconds; a missing or zero
                // datetaken falls back to added times 1000, so 5 becomes 5000.
                item.dateTaken = String.valueOf(taken > 0 ? taken : added * 1000L);
                item.width = cursor.getInt(5);
                item.height = cursor.getInt(6);
                // Images get duration -1, and videos get rotation 0.
                item.duration = query.video ? cursor.getLong(7) : -1L;
                item.rotation = query.video ? 0 : cursor.getInt(7);
                rows.add(item);
            } while (rows.size() < PAGE_SIZE && cursor.moveToNext());
            // Example with 130 rows: offset 60 reads 60 rows, and 130 > 120 leaves more; offset
            // 120 reads 10, and 130 > 130 is false.
            query.hasMore = cursor.getCount() > offset + rows.size();
        } finally {
            cursor.close();
        }
    }

    private void readFolders(Query query, List<Object> rows) {
        // Reads only the bucket column, with no folder filter.
        Cursor cursor = context.getContentResolver().query(contentUri(query), new String[]{BUCKET},
                selection(query, false), selectionArgs(query, false), ORDER);
        if (cursor == null) return;
        // LinkedHashMap keeps first-seen order, so with the newest-first ORDER the folders are
        // listed by their newest item.
        Map<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        try {
            while (cursor.moveToNext()) {
                // The total counts every row, including rows with no bucket name, which get no
                // folder entry of their own.
                total++;
                String name = cursor.getString(0);
                if (name == null) continue;
                Integer count = counts.get(name);
                counts.put(name, count == null ? 1 : count + 1);
            }
        } finally {
            cursor.close();
        }
        // The all-media entry has id 0; each folder then gets its list position (1, 2, …) as its
        // id.
        rows.add(new AlbumItem(0, allAlbumName, total));
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            rows.add(new AlbumItem(rows.size(), entry.getKey(), entry.getValue()));
        }
    }

    private static class Query {
        boolean folders;
        boolean video;
        String folder;
        List<Object> target;
        int offset = 0;
        boolean hasMore = true;
        boolean running = false;
    }
}
