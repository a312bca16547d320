/*
 * Checks DimensionHelper's scaling under Robolectric screen qualifiers: a 360 dp phone keeps
 * resource dimensions as they are, while a 720 dp large screen doubles them, including in the
 * album's folder rows. Its static setters change one side of a view's layout params and leave the
 * other side alone. The shared instance is cleared around every test so that getInstance builds
 * from the current test's qualifiers.
 */
package com.elvaren.base.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.cysavan.android.gpulumera.gallery.FolderAdapter;
import com.cysavan.android.gpulumera.model.AlbumItem;
import com.elvaren.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DimensionHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The shared helper keeps the display it was made for, so no test may pass it on. */
    @Before
    @After
    public void forgetTheSharedHelper() {
        DimensionHelper.instance = null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aPhoneUsesDimensAsTheyAre() {
        DimensionHelper helper = DimensionHelper.getInstance(context);
        assertFalse(helper.needsResize());
        // At 360 dp the ratio is 1, so di_12 matches the resources exactly; xhdpi has density 2,
        // so dpToPx(6) gives 12.
        assertEquals(1f, helper.getScreenRatio(), 0.01f);
        assertEquals(context.getResources().getDimension(R.dimen.di_12), helper.getDimension(R.dimen.di_12), 0.01f);
        assertEquals(12, helper.dpToPx(6));
    }

    @Test
    @Config(qualifiers = "sw600dp-w720dp-h1280dp-mdpi")
    public void aLargeScreenScalesWithItsWidth() {
        DimensionHelper helper = DimensionHelper.getInstance(context);
        assertTrue(helper.needsResize());
        // 720 dp wide is twice the 360 dp the layouts are drawn for.
        assertEquals(2f, helper.getScreenRatio(), 0.01f);
        // At mdpi, 12 dp is 12 pixels, and the ratio of 2 makes it 24.
        assertEquals(24f, helper.getDimension(R.dimen.di_12), 0.01f);

        // The album's folder rows: 80 dp high and di_12 text, both doubled.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The adapter is built with an empty list, since only row creation is checked and not
        // binding.
        FolderAdapter adapter = new FolderAdapter(activity, new ArrayList<AlbumItem>(), "", false);
        FolderAdapter.FolderViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        // The 80 dp row height is 80 pixels at mdpi, doubled to 160; the name text goes from 12 to
        // 24.
        assertEquals(160, row.itemView.getLayoutParams().height);
        assertEquals(24f, row.nameText.getTextSize(), 0.01f);
    }

    @Test
    public void viewSizesAreSetInPixelsKeepingTheOtherSide() {
        FrameLayout parent = new FrameLayout(context);
        View view = new View(context);
        parent.addView(view, new FrameLayout.LayoutParams(40, 50));

        // Only the height changes to 90; the width of 40 set at addView is kept.
        DimensionHelper.setViewHeight(90, view);
        assertEquals(40, view.getLayoutParams().width);
        assertEquals(90, view.getLayoutParams().height);

        View other = new View(context);
        // other has no layout params yet, and the assertion expects it to end up with a width of
        // 70 all the same; both views take the same width in one call.
        DimensionHelper.setViewWidth(70, view, other);
        assertEquals(70, view.getLayoutParams().width);
        assertEquals(70, other.getLayoutParams().width);
        assertEquals(90, view.getLayoutParams().height);
    }
}
