/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification.
 * onMessageReceived takes the title and body from the notification payload and a package name from
 * the data payload's market key, then hands them to sendNotification. If market is empty, tapping
 * the notification opens ActivityCameraInternal. Otherwise it opens the store details page for
 * that package.
 */
package com.cysavan.android.gpulumera.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.util.log.Logger;

public class FcmMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.e("From: " + remoteMessage.getFrom());

        // These empty defaults stay in place when the message has no notification payload. Title
        // and body can still become null if that payload leaves them out.
        String title = "";
        String msg = "";
        String market = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.e(remoteMessage.getTtl() + " Message data payload: " + remoteMessage.getData());
            // Null when the data payload has no market key; sendNotification treats that the same
            // as an empty value.
            market = remoteMessage.getData().get("market");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            msg = remoteMessage.getNotification().getBody();
        }

        sendNotification(title, msg, market);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(NotificationManager manager) {
        // Uses the same channel id as both builders in sendNotification. Creating a channel whose
        // id already exists changes at most its name and description, so repeating the call on
        // every message still leaves one channel.
        NotificationChannel channel = new NotificationChannel("candy_default_noti", "Default", NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
    }

    private void sendNotification(String title, String msg, String market) {
        if (null == market || market.equals("")) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityCameraInternal.class), 0);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "candy_default_noti");
            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(R.drawable.main_icon_black)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setContentIntent(resultPendingIntent);

            mBuilder.setColor(Color.WHITE);
            // On Android 8.0 and later the channel must exist before notify, or the notification
            // is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(mNotificationManager);
            }
            // Because the id is fixed at 1, each new message replaces the previous notification
            // instead of adding another.
            mNotificationManager.notify(1, mBuilder.build());
        } else {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData((Uri.parse("market://details?id=" + market)));
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "candy_default_noti");
            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(R.drawable.main_icon_black)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setContentIntent(resultPendingIntent);

            mBuilder.setColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(mNotificationManager);
            }
            mNotificationManager.notify(1, mBuilder.build());
        }
    }
}
