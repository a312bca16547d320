/*
 * Checks that FcmMessagingService turns a push message into notification id 1, and that its tap
 * target depends on the message data. deliver starts the service with a MESSAGING_EVENT intent and
 * returns the notification 1 the NotificationManager then holds. message builds that intent with
 * title and body extras, and target reads the intent behind the notification's PendingIntent. A
 * non-empty market value leads to a market view intent; anything else opens
 * ActivityCameraInternal.
 */
package com.cysavan.android.gpulumera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {

    /** Delivers a message the way the messaging library does: a MESSAGING_EVENT intent to the declared service. */
    private Notification deliver(Intent message) {
        // Creating the service and then starting it with this intent sends the message down the
        // path a delivered event takes.
        Robolectric.buildService(FcmMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message is posted under id 1, so this returns the newest.
        return shadowOf(manager).getNotification(1);
    }

    private static Intent message(String title, String body) {
        return new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "1234567890")
                .putExtra("gcm.notification.title", title)
                .putExtra("gcm.notification.body", body);
    }

    private static Intent target(Notification notification) {
        // The saved intent is the one the PendingIntent would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessageBecomesNotificationOpeningTheCamera() {
        Notification notification = deliver(message("New filters", "Try the winter set"));

        assertNotNull(notification);
        // The notification is posted on this channel, which also exists in the manager afterwards.
        assertEquals("candy_default_noti", notification.getChannelId());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("candy_default_noti"));
        assertEquals("New filters", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Try the winter set", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ActivityCameraInternal.class.getName(), target(notification).getComponent().getClassName());
    }

    @Test
    public void eachMessageKindHasItsTarget() {
        Intent market = target(deliver(message("Update", "A new app").putExtra("market", "com.example.other")));
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.other", market.getDataString());
        assertNull(market.getComponent());

        // An empty "market" value, or data without it, opens the camera; each message replaces the last (id 1).
        Intent empty = target(deliver(message("a", "b").putExtra("market", "")));
        assertEquals(ActivityCameraInternal.class.getName(), empty.getComponent().getClassName());
        Intent otherData = target(deliver(message("a", "b").putExtra("campaign", "x")));
        assertEquals(ActivityCameraInternal.class.getName(), otherData.getComponent().getClassName());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Three deliveries in this test leave a single notification.
        assertEquals(1, shadowOf(manager).size());
    }
}
