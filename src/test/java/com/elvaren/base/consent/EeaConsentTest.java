/*
 * Tests EeaConsent, which decides once per process whether the user is in the EEA and tells a
 * single static listener. Each test clears that decision by reflection before and after, installs
 * a listener that records each callback as a string, and steers the answer through the locale
 * qualifier, the default Locale or values stored in the default shared preferences. A fresh answer
 * arrives only after updateConsent returns, so the main looper is idled before asserting; a stored
 * answer is used until it is fifty days old.
 */
package com.elvaren.base.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.hardware.Camera;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.android.pictail.sub3.R;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EeaConsentTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * Callbacks are recorded in order as "result true", "result false" or "failed", so comparing
     * toString checks both the order and the count.
     */
    private final List<String> heard = new ArrayList<>();
    private Context context;
    private SharedPreferences prefs;

    /** The decision is kept for the whole process; each test starts (and leaves it) undecided. */
    private static void forget() {
        ReflectionHelpers.setStaticField(EeaConsent.class, "eeaStatus", null);
        ReflectionHelpers.setStaticField(EeaConsent.class, "consentStatus", null);
    }

    @After
    public void tearDown() {
        forget();
        // Clearing the listener keeps later tests from writing into this instance's list.
        EeaConsent.setListener(null);
    }

    @Before
    public void setUp() {
        forget();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        EeaConsent.setListener(new EeaConsent.ConsentListener() {
            @Override
            public void onConsentResult(boolean isEea) {
                heard.add("result " + isEea);
            }

            @Override
            public void onConsentFailed() {
                heard.add("failed");
            }
        });
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void sdkAnswerDecidesAndIsCached() {
        EeaConsent.updateConsent(context);
        assertFalse(EeaConsent.isEea()); // the answer comes after the call returns
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(EeaConsent.isEea());
        assertEquals(ConsentStatus.UNKNOWN, EeaConsent.getConsentStatus());
        assertEquals("[result true]", heard.toString());
        // A fresh answer is stored under three keys, and the save time must fall within a minute
        // of now.
        assertTrue(prefs.getBoolean("isConsentInformationUpdate", false));
        assertTrue(prefs.getBoolean("isEEA", false));
        assertTrue(System.currentTimeMillis() - prefs.getLong("isSaveDate", 0) < 60000);
    }

    @Test
    @Config(qualifiers = "en")
    public void noRegionFailsAndCachesNothing() {
        EeaConsent.updateConsent(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EeaConsent.isEea());
        assertEquals("[failed]", heard.toString());
        assertFalse(prefs.contains("isConsentInformationUpdate"));
    }

    @Test
    public void norwayIcelandAndLiechtensteinAreInTheEea() {
        Locale saved = Locale.getDefault();
        try {
            for (String country : new String[]{"NO", "IS", "LI"}) {
                // The locale check is cached in eeaLocale, so it is cleared before each country so
                // that the new default Locale is actually read.
                ReflectionHelpers.setStaticField(EeaConsent.class, "eeaLocale", null);
                Locale.setDefault(new Locale("en", country));
                assertTrue(country, EeaConsent.isEeaLocale());
            }
        } finally {
            Locale.setDefault(saved);
            ReflectionHelpers.setStaticField(EeaConsent.class, "eeaLocale", null);
        }
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void cachedAnswerIsUsedUntilFiftyDaysHavePassed() {
        // 49 days old: answered at once from the cache (the region setting says otherwise), cache kept.
        prefs.edit().putBoolean("isConsentInformationUpdate", true).putBoolean("isEEA", true)
                .putLong("isSaveDate", System.currentTimeMillis() - 49 * DAY).commit();
        EeaConsent.updateConsent(context);
        assertTrue(EeaConsent.isEea());
        assertEquals("[result true]", heard.toString());
        assertTrue(prefs.contains("isConsentInformationUpdate"));

        // 50 days old: still answers this time, but the cache is cleared, so the next launch asks again.
        forget();
        heard.clear();
        prefs.edit().putLong("isSaveDate", System.currentTimeMillis() - 50 * DAY).commit();
        EeaConsent.updateConsent(context);
        assertTrue(EeaConsent.isEea());
        // All three keys are removed at 50 days, while the answer for this call still comes from
        // them.
        assertFalse(prefs.contains("isConsentInformationUpdate"));
        assertFalse(prefs.contains("isEEA"));
        assertFalse(prefs.contains("isSaveDate"));

        // With nothing cached and a Korean region, a fresh answer is expected, and it reports
        // false.
        forget();
        heard.clear();
        EeaConsent.updateConsent(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[result false]", heard.toString());
    }

    @Test
    public void cachedEeaAnswerShowsTheNoticeAndAcceptingIsReportedToAnswers() {
        // A current cached EEA answer lets the camera screen show the notice without waiting on a
        // fresh answer.
        prefs.edit().putBoolean("isConsentInformationUpdate", true).putBoolean("isEEA", true)
                .putLong("isSaveDate", System.currentTimeMillis()).commit();
        Camera.CameraInfo rear = new Camera.CameraInfo();
        // A camera entry and the camera permission let ActivityCameraInternal start under
        // Robolectric.
        ShadowCamera.addCameraInfo(0, rear);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityCameraInternal camera = Robolectric.buildActivity(ActivityCameraInternal.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Fragment notice = camera.getSupportFragmentManager().findFragmentById(R.id.frame_alert);
        notice.getView().findViewById(R.id.btn_agree).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Agreeing is expected to log exactly one event under this tag, with GDPR_Accept and the
        // text isEEA=true/null in its message.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Answers");
        assertEquals(1, events.size());
        assertTrue(events.get(0).msg, events.get(0).msg.contains("GDPR_Accept") && events.get(0).msg.contains("isEEA=true/null"));
        // After agreeing, the flag stored in pictail_pref must be false; reading it with a default
        // of true means a missing key also fails the test.
        assertFalse(camera.getSharedPreferences("pictail_pref", Context.MODE_PRIVATE).getBoolean("isNeedEEAChecksub3", true));
    }
}
