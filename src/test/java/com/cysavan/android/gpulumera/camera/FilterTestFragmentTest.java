/*
 * Drives the test panel as a fragment inside a plain host activity and checks its share, delete
 * and delete-all buttons against real files in the cache folder "filterTest". The test first waits
 * for CameraFilterManager to finish loading so a current filter exists. It then gives the panel
 * that manager and a listener, and seeds the static cacheEntries with one entry that ties the
 * current filter's name to one of the files. Host's static card field switches the activity
 * between one external files folder and two, and the two-folder case takes the memory-card branch
 * of sharing. The filter source and the listener must be set before any click, and card must be
 * reset before and after because statics outlive a test.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.cysavan.android.gpulumera.core.CameraFilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.pictail.sub3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The test panel, hosted by a plain activity: share or delete the cached render of the current
 * filter, or delete them all.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTestFragmentTest {

    /** A host on a device that may have a memory card mounted at card (with none, null). */
    public static class Host extends FragmentActivity {
        /**
         * Static, because Robolectric creates the activity itself, so the test can only steer it
         * from outside; it is read on every getExternalFilesDirs call, so changing it takes effect
         * at once.
         */
        static File card;

        @Override
        public File[] getExternalFilesDirs(String type) {
            File[] dirs = super.getExternalFilesDirs(type);
            // With a card, the second entry mirrors the platform's per-app layout under the card,
            // for example card/Android/data/<package>/files; the first entry is still the
            // activity's own.
            return card == null ? dirs : new File[]{dirs[0], new File(card, "Android/data/" + getPackageName() + "/files")};
        }
    }

    @Test
    public void sharesAndDeletesCachedRenders() throws Exception {
        // Cleared first so the activity starts with a single external folder even if an earlier
        // test left a card set.
        Host.card = null;
        FragmentActivity host = Robolectric.buildActivity(Host.class).setup().get();
        FilterTestFragment panel = new FilterTestFragment();
        // commitNow attaches the fragment synchronously, so getView() below is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();

        final CameraFilterManager filters = CameraFilterManager.initialize(host);
        final boolean[] loaded = {false};
        // The runnable only raises a flag; the loop below waits on it.
        filters.runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                loaded[0] = true;
            }
        });
        // At most 100 rounds: each sleeps 20 ms of real time so other threads can progress, then
        // runs 50 ms of main-looper time so anything posted there is delivered; the loop stops as
        // soon as the flag is set.
        for (int i = 0; i < 100 && !loaded[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // If loading left nothing selected, the first item of group 0 is chosen, so current below
        // is never null.
        if (filters.getCurrentFilter() == null) {
            filters.selectItem(filters.getItems(0).get(0));
        }
        FilterVo current = filters.getCurrentFilter();
        panel.setFilterSource(filters);
        // Records each view id the panel reports; the final asserts show that share reports
        // nothing and a delete only reports when it removed a file.
        final List<Integer> actions = new ArrayList<>();
        panel.setListener(new FilterTestFragment.Listener() {
            @Override
            public void onAction(int viewId) {
                actions.add(viewId);
            }
        });

        // Two three-byte files; only current.jpg is named in cacheEntries under the current
        // filter's name, so a delete must touch that file alone.
        File dir = new File(host.getCacheDir(), "filterTest");
        dir.mkdirs();
        File render = new File(dir, "current.jpg");
        File other = new File(dir, "other.jpg");
        for (File file : new File[]{render, other}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        FilterTestFragment.CacheEntry entry = new FilterTestFragment.CacheEntry();
        entry.name = current.getName();
        entry.path = render.getPath();
        // A fresh list replaces any entries left by an earlier run.
        FilterTestFragment.cacheEntries = new ArrayList<>();
        FilterTestFragment.cacheEntries.add(entry);

        // With no card the render goes out as a content URI whose authority is the package name
        // plus ".provider".
        panel.getView().findViewById(R.id.btn_filtertest2_share).performClick();
        Intent send = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals(host.getPackageName() + ".provider", shared.getAuthority());
        // with a memory card in, a render off the card is shared as the file itself
        Host.card = new File(host.getFilesDir(), "card");
        File cardFiles = new File(Host.card, "Android/data/" + host.getPackageName() + "/files");
        assertTrue(cardFiles.mkdirs());
        // Marking the card folder removable is what makes it count as a mounted memory card.
        ShadowEnvironment.setExternalStorageRemovable(cardFiles, true);
        panel.getView().findViewById(R.id.btn_filtertest2_share).performClick();
        shared = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("/cache/filterTest/current.jpg", shared.getPath());
        // Reset so the delete steps and later tests see a single external folder again.
        Host.card = null;

        // Delete removes only the file tied to the current filter; other.jpg must survive.
        panel.getView().findViewById(R.id.btn_filtertest2_delete).performClick();
        assertFalse(render.exists());
        assertTrue(other.exists());
        panel.getView().findViewById(R.id.btn_filtertest2_delete_all).performClick();
        assertFalse(other.exists());
        // nothing left: the listener hears nothing more
        panel.getView().findViewById(R.id.btn_filtertest2_delete_all).performClick();
        // Three delete clicks but two actions: the last delete-all found nothing to remove.
        assertEquals(2, actions.size());
        assertEquals(R.id.btn_filtertest2_delete, (int) actions.get(0));
        assertEquals(R.id.btn_filtertest2_delete_all, (int) actions.get(1));
    }
}
