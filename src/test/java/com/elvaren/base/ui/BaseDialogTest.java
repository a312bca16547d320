/*
 * Exercises MessageDialog through the BaseDialog contract on a Robolectric activity. Each button
 * reports the dialog to its own OnButtonListener method without closing it, and with a null
 * listener either button closes it. A message given without a title shows in the title view with
 * the message view gone. A layout set with setLayout is expected to take effect only when the type
 * is CUSTOM.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ui.MessageDialog;
import com.elvaren.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {

    /**
     * Records the dialog each callback last received, so a test can tell which button fired and
     * that the other callback stayed null.
     */
    private static class Clicks implements BaseDialog.OnButtonListener {
        BaseDialog positive;
        BaseDialog negative;

        @Override
        public void onPositive(BaseDialog dialog) {
            positive = dialog;
        }

        @Override
        public void onNegative(BaseDialog dialog) {
            negative = dialog;
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own freshly
     * set-up activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void eachButtonReachesItsOwnCallback() {
        Clicks clicks = new Clicks();
        MessageDialog dialog = new MessageDialog(activity, "Title", "Body", clicks);
        dialog.show();

        dialog.findViewById(R.id.btn_posi).performClick();
        assertSame(dialog, clicks.positive);
        // The negative callback must stay untouched after the positive click, which shows the two
        // buttons are wired separately.
        assertNull(clicks.negative);

        dialog.findViewById(R.id.btn_nega).performClick();
        assertSame(dialog, clicks.negative);
        // The callback decides; the dialog stays until it is dismissed.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void withoutACallbackEitherButtonCloses() {
        MessageDialog dialog = new MessageDialog(activity, "Body", null);
        dialog.show();
        dialog.findViewById(R.id.btn_nega).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMessageWithoutTitleTakesTheTitlePlace() {
        MessageDialog dialog = new MessageDialog(activity, "Only text", new Clicks());
        dialog.show();
        assertEquals("Only text", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_message).getVisibility());
    }

    @Test
    public void aCustomTypeUsesTheLayoutGivenToIt() {
        MessageDialog dialog = new MessageDialog(activity, "Text", new Clicks());
        // The second dialog below sets the same layout without CUSTOM, and the test expects that
        // layout to be ignored there, with no soft-key spacer found.
        dialog.setType(BaseDialog.DialogType.CUSTOM).setTag("CUSTOM").setLayout(R.layout.custom_dialog_normal);
        dialog.show();
        // Only the custom layout has the soft-key spacer.
        assertTrue(dialog.findViewById(R.id.dummy_softkey) != null);

        MessageDialog plain = new MessageDialog(activity, "Text", new Clicks());
        plain.setLayout(R.layout.custom_dialog_normal);
        plain.show();
        assertNull(plain.findViewById(R.id.dummy_softkey));
    }
}
