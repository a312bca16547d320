/*
 * Seeds fake media rows through MediaRows, runs MediaLoader in the background and blocks on a flag
 * that the loader's listener sets when it finishes. One test loads folder summaries for images and
 * then for videos. The other loads the items of one folder into a list that already holds an
 * entry, then starts a second load and cancels it at once. Every loader is built by the loader
 * helper, which clears the shared flag first, so each await waits for that loader alone.
 */
package com.cysavan.android.gpulumera.core;

import android.os.Looper;

import com.cysavan.android.gpulumera.gallery.GalleryItem;
import com.cysavan.android.gpulumera.gallery.MediaRows;
import com.cysavan.android.gpulumera.model.AlbumItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {
    /**
     * A one-element array lets the anonymous listener set the flag from inside its callback; the
     * test then polls it through MediaRows.await.
     */
    private final boolean[] loaded = {false};

    /**
     * Clears the flag before building, so a flag left set by an earlier loader cannot satisfy the
     * next await.
     */
    private MediaLoader loader(Class<?> itemClass, ArrayList<?> target, MediaLoader.MediaType type) {
        loaded[0] = false;
        return new MediaLoader(RuntimeEnvironment.getApplication()).setItemClass(itemClass).setTarget(target)
                .setMediaType(type).setListener(new MediaLoader.OnLoadListener() {
                    @Override
                    public void onLoaded() {
                        loaded[0] = true;
                    }
                });
    }

    /**
     * Renders each folder as id:name=count, separated by spaces, and trims the trailing space so
     * the result can be compared with a literal.
     */
    private static String folders(List<AlbumItem> list) {
        StringBuilder sb = new StringBuilder();
        for (AlbumItem f : list) sb.append(f.id).append(':').append(f.getName()).append('=').append(f.count).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void foldersAreGroupedPerMediaTypeNewestFirstWithCounts() throws Exception {
        // The name of the all-media entry is static, so it is set before any load reads it.
        MediaLoader.allAlbumName = "All";
        MediaRows.image("Trip", "t1", 30, 0, 0);
        MediaRows.image("Pictail", "p1", 20, 0, 0);
        MediaRows.image("Trip", "t2", 10, 0, 0);
        MediaRows.video("Trip", "v1", 40);

        ArrayList<AlbumItem> images = new ArrayList<>();
        loader(AlbumItem.class, images, MediaLoader.MediaType.IMAGES).load();
        MediaRows.await("image folders", () -> loaded[0]);
        // Worked through: three images give All=3 at id 0. Trip holds t1 (30) and t2 (10), so its
        // count is 2. Pictail holds p1 (20), so its count is 1. Trip comes before Pictail because
        // its newest image, 30, is newer than Pictail's 20.
        assertEquals("0:All=3 1:Trip=2 2:Pictail=1", folders(images));

        ArrayList<AlbumItem> videos = new ArrayList<>();
        loader(AlbumItem.class, videos, MediaLoader.MediaType.VIDEOS).load();
        MediaRows.await("video folders", () -> loaded[0]);
        // Only the one video counts here, so the image rows leave no trace in the video folders.
        assertEquals("0:All=1 1:Trip=1", folders(videos));
    }

    @Test
    public void itemsOfOneFolderReplaceTheTargetAndCancelDropsALoad() throws Exception {
        MediaRows.image("Trip", "t1", 30, 0, 0);
        MediaRows.image("Pictail", "p1", 20, 0, 0);
        MediaRows.image("Trip", "t2", 10, 0, 0);
        ArrayList<GalleryItem> items = new ArrayList<>();
        // The placeholder entry shows that a load replaces the target's contents: afterwards the
        // size is 2, not 3.
        items.add(new GalleryItem());

        MediaLoader loader = loader(GalleryItem.class, items, MediaLoader.MediaType.IMAGES).setFolder("Trip");
        loader.load();
        MediaRows.await("Trip", () -> loaded[0]);
        assertEquals(2, items.size());
        assertEquals("t1", items.get(0).title);
        assertEquals(-1L, items.get(0).duration);
        // The image seeded with 30 comes back with the date string "30000".
        assertEquals("30000", items.get(0).dateTaken);
        assertEquals(items.get(0).path, items.get(0).filePath);

        loaded[0] = false;
        loader.setFolder(null).load();
        // Cancel comes straight after load. Sleeping lets any background work finish, and idling
        // the main looper runs anything it posted, so a result that slipped through would show up
        // in the flag or in the list size.
        loader.cancel();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loaded[0]);
        assertEquals(2, items.size());
    }
}
