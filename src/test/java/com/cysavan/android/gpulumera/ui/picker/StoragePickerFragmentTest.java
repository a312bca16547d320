/*
 * Drives StoragePickerFragment as a dialog in a bare FragmentActivity and records its listener
 * callbacks in heard, in call order. show builds the picker from a PickerConfig and returns its
 * AlertDialog once the main looper has run; folders finds the folder list by walking the dialog's
 * view tree. The neutral button either opens MkdirDialog for a name or, with renaming off, makes
 * the configured folder at once. The positive button reports the current folder, and the negative
 * one cancels. The tests work under the external storage root, where the listing starts.
 */
package com.cysavan.android.gpulumera.ui.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cysavan.android.gpulumera.camera.setting.MkdirDialog;
import com.elvaren.android.pictail.sub3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-app folder picker (used where there is no system folder picker) and its new-folder dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StoragePickerFragmentTest {
    /**
     * Shared by every picker a test shows, so a test can assert the whole sequence at once.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each test creates its folders and files here; the picker's listing starts from this
     * directory.
     */
    private final File root = Environment.getExternalStorageDirectory();

    private AlertDialog show(PickerConfig config) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StoragePickerFragment picker = StoragePickerFragment.newInstance(config, new StoragePickerFragment.OnFolderPickListener() {
            @Override
            public void onFolderSelected(@NonNull String path) {
                heard.add("selected " + path);
            }

            @Override
            public void onPickCancelled() {
                heard.add("cancelled");
            }

            @Override
            public void onPickClosed() {
                heard.add("closed");
            }
        });
        picker.show(host.getSupportFragmentManager(), null);
        // Runs the queued fragment transaction so the dialog exists before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) picker.getDialog();
    }

    /** The dialog's buttons answer through its handler. */
    private static void press(AlertDialog picker, int button) {
        picker.getButton(button).performClick();
        // Idling lets the handler's posted reply reach the listener before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView folders(AlertDialog picker) {
        return findList(picker.getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first ListView found, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The adapter's items are taken to be folder-name strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void mkdirDialogNamesANewFolderWhichIsThenPicked() {
        AlertDialog picker = show(PickerConfig.builder().newFolderName("Pictail").allowFolderRename(true).build());
        // With renaming allowed, the neutral button asks for a name in a MkdirDialog.
        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        MkdirDialog mkdir = (MkdirDialog) ShadowDialog.getLatestDialog();
        ((EditText) mkdir.findViewById(R.id.et_mkdir_name)).setText("Trip");
        // Confirming creates Trip under the current folder, the root here, and closes the mkdir
        // dialog.
        mkdir.findViewById(R.id.ly_mkdir_confirm).performClick();
        File trip = new File(root, "Trip");
        assertTrue(trip.isDirectory());
        assertFalse(mkdir.isShowing());

        // Trip is now the current folder, so picking reports its absolute path.
        press(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals("[selected " + trip.getAbsolutePath() + "]", heard.toString());
    }

    @Test
    public void browsesFoldersAndMakesTheConfiguredOneWithoutAsking() throws Exception {
        File music = new File(root, "Music");
        assertTrue(music.mkdirs());
        // A hidden folder and a plain file, neither of which the list should show.
        assertTrue(new File(root, ".hidden").mkdirs());
        assertTrue(new File(root, "note.txt").createNewFile());
        AlertDialog picker = show(PickerConfig.builder().newFolderName("Pictail").allowFolderRename(false).build());
        ListView list = folders(picker);
        assertTrue(names(list).contains("Music"));
        assertFalse(names(list).contains(".hidden"));
        assertFalse(names(list).contains("note.txt"));

        // Opening Music, which is empty, leaves only the parent entry .. in the list.
        list.performItemClick(null, names(list).indexOf("Music"), 0);
        assertEquals("[..]", names(list).toString());
        // Without renaming, neutral makes the configured Pictail folder inside Music directly and
        // keeps the picker open.
        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        File made = new File(music, "Pictail");
        assertTrue(made.isDirectory());
        assertTrue(picker.isShowing());
        press(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals("[selected " + made.getAbsolutePath() + "]", heard.toString());
    }

    @Test
    public void backClosesAndCancelCancels() {
        AlertDialog picker = show(PickerConfig.builder().build());
        // Cancelling the dialog, as the back key does, is heard as closed; the negative button on
        // a second picker is heard as cancelled.
        picker.cancel();
        picker = show(PickerConfig.builder().build());
        press(picker, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[closed, cancelled]", heard.toString());
    }
}
