/*
 * Starts StorageAwareActivity under Robolectric and checks the user properties it sets: two on a
 * normal start, country then language, and none once the isPolicyWithdraw preference is true. The
 * properties are read back from log lines under tag "FA", so the check depends on that exact
 * message text. The log is cleared between the two starts so the second check sees only its own
 * start.
 */
package com.elvaren.base.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cysavan.android.gpulumera.base.StorageAwareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTrackerTest {

    /** The user properties the analytics library was given. */
    private static List<String> userProperties() {
        List<String> set = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            // substring(23) drops exactly the 23 characters of "Setting user property: ", so what
            // is kept starts with the property name, as in "country, ...". Other FA lines are
            // skipped.
            if (item.msg.startsWith("Setting user property: ")) set.add(item.msg.substring(23));
        }
        return set;
    }

    @Test
    public void userPropertiesAreSetUnlessConsentIsWithdrawn() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(StorageAwareActivity.class).setup();
        List<String> set = userProperties();
        assertEquals(2, set.size());
        assertTrue(set.get(0), set.get(0).startsWith("country, "));
        assertTrue(set.get(1), set.get(1).startsWith("language, "));

        // Withdrawn in the settings: the next start sets nothing.
        context.getSharedPreferences("pictail_pref", Context.MODE_PRIVATE).edit().putBoolean("isPolicyWithdraw", true).commit();
        ShadowLog.clear();
        Robolectric.buildActivity(StorageAwareActivity.class).setup();
        assertTrue(userProperties().isEmpty());
    }
}
