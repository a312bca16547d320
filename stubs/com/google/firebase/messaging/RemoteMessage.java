// Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message read from the extras the messaging library delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;
    private Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    /** The data payload: every extra that is not one of the library's own keys. */
    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Firebase also leaves a message_type extra out of the data payload, while this
                // stub keeps it as data.
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }

    public int getTtl() {
        Object ttl = extras.get("google.ttl");
        if (ttl instanceof Integer) {
            return (Integer) ttl;
        }
        try {
            return ttl == null ? 0 : Integer.parseInt(ttl.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Null when the message carries no notification payload. */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                return new Notification(extras);
            }
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(Bundle extras) {
            title = extras.getString("gcm.notification.title", extras.getString("gcm.n.title"));
            body = extras.getString("gcm.notification.body", extras.getString("gcm.n.body"));
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
