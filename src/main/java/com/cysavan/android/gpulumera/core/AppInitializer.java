/*
 * Holds one-time, process-wide setup behind a lazily created singleton. configureImageLoader
 * initialises Universal Image Loader unless it is already set up. initRemoteConfig takes the
 * FirebaseRemoteConfig instance and sets its defaults once. getRemoteConfig runs that step first,
 * so callers always get an instance with defaults.
 */
package com.cysavan.android.gpulumera.core;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide setup of the image loader and of Remote Config.
 */
public class AppInitializer {

    private static AppInitializer instance;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * The context is not used. Synchronized, so calls racing on first use still create one
     * instance.
     */
    public static synchronized AppInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public void configureImageLoader(Context context) {
        // A second call leaves the existing configuration as it is.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        // Uses the application context, loads at below-normal thread priority, serves the newest
        // requests first (LIFO) and keeps one size per image in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Runs once. The defaults stand until a fetch is activated: -1 means "no answer" for the values
     * StorageAwareActivity stores, so e.g. the settings keep their own picture quality.
     */
    public synchronized void initRemoteConfig() {
        // A non-null remoteConfig marks setup as done.
        if (remoteConfig != null) {
            return;
        }
        remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("picQuality", -1);
        defaults.put("seriesVersion", -1);
        defaults.put("squareVignette", -1);
        defaults.put("normalVignette", -1);
        defaults.put("squareLight", -1);
        defaults.put("normalLight", -1);
        remoteConfig.setDefaults(defaults);
    }

    public synchronized FirebaseRemoteConfig getRemoteConfig() {
        // Makes sure the defaults are set before the instance is returned.
        initRemoteConfig();
        return remoteConfig;
    }
}
