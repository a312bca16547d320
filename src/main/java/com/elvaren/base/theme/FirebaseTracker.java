/*
 * Wraps Firebase Analytics behind a lazily created shared instance. initUserProperties creates the
 * analytics handle and records the locale's country and language as user properties. logEvent
 * sends an event with optional standard parameters plus free key/value pairs, and it silently
 * drops events until initUserProperties has run.
 */
package com.elvaren.base.theme;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker {

    private FirebaseAnalytics firebase;

    private static FirebaseTracker instance;
    private Context context;

    /**
     * Not synchronized. The context from the first call is kept, and later contexts are ignored.
     */
    public static FirebaseTracker getInstance(Context context){
        if  (instance == null){
            instance = new FirebaseTracker(context);
        }
        return instance;
    }

    public FirebaseTracker(Context context) {
        // Only the application context is stored, so the shared instance does not hold on to the
        // caller's activity.
        this.context = context.getApplicationContext();
    }

    public void initUserProperties(){
        this.firebase = FirebaseAnalytics.getInstance(context);
        try{
            // A failure here is printed, but the analytics handle stays set, so logging still
            // works.
            firebase.setUserProperty("country", context.getResources().getConfiguration().locale.getCountry());
            firebase.setUserProperty("language", context.getResources().getConfiguration().locale.getLanguage());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The event is skipped if the name is null or empty. Each standard parameter is added only
     * when it is non-empty.
     */
    public void logEvent(String name, String contentType, String category, String itemName, String... params){

        if (firebase != null && name != null && !name.isEmpty()){

            Bundle bundle = new Bundle();

            if (contentType != null && !contentType.isEmpty())
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);

            if (category != null && !category.isEmpty())
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);

            if (itemName != null && !itemName.isEmpty())
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);

            // Extra parameters are given as key/value pairs
            if (params != null){
                // params holds key/value pairs. For example, ("a","1","b") logs a=1 and drops the
                // unpaired "b". Null or empty keys and null values are skipped.
                for (int i=0; i<params.length; i+=2){
                    if (params[i] != null && !params[i].isEmpty() && params.length > i+1 && params[i+1] != null){
                        bundle.putString(params[i], params[i+1]);
                    }
                }
            }

            // Sent even when no parameter survived the checks, which gives an empty bundle.
            firebase.logEvent(name, bundle);
        }

    }

}
