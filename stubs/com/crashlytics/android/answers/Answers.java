// Stand-in for Crashlytics Answers: custom events are written to the log (tag "Answers"), nothing is sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static Answers instance;

    /**
     * Creates its own instance on first call; the library's getInstance instead returns the kit
     * registered with Fabric.
     */
    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "Logged custom event: " + event);
    }
}
