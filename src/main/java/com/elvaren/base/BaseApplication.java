/*
 * Keeps a count of started activities through lifecycle callbacks registered in onCreate, and
 * derives the app's status from it. The first start in the process gives FOREGROUND, the count
 * reaching 0 gives BACKGROUND, and the next start after that gives RETURNED_TO_FOREGROUND.
 */
package com.elvaren.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether the app is in the foreground from the lifecycle of its activities.
 */
public class BaseApplication extends Application {

    public enum AppStatus {
        /** Started for the first time in this process. */
        FOREGROUND,
        /** No activity of the app is started. */
        BACKGROUND,
        /** Started again after having been in the background. */
        RETURNED_TO_FOREGROUND
    }

    private AppStatus appStatus = null;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                // Only the step from 0 to 1 changes the status. For example: A started (1,
                // FOREGROUND), B started (2), A stopped (1), B stopped (0, BACKGROUND), A started
                // again (1, RETURNED_TO_FOREGROUND).
                if (startedActivities == 1) {
                    appStatus = appStatus == null ? AppStatus.FOREGROUND : AppStatus.RETURNED_TO_FOREGROUND;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // Clamped at 0 so that a stop without a counted start cannot leave the count
                // negative.
                if (startedActivities <= 0) {
                    startedActivities = 0;
                    appStatus = AppStatus.BACKGROUND;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Null until the first activity starts.
     */
    public AppStatus getAppStatus() {
        return appStatus;
    }
}
