/*
 * Loads config.properties from the assets into the static config when the process starts, and
 * fails the launch with IllegalStateException if it cannot be read. It then registers
 * UpdateStrategy for activity lifecycle callbacks and initializes the image loader with default
 * settings. The visibility flag is set and cleared by HomeActivity's onResume and onPause and read
 * through isActivityVisible.
 */
package com.ixlazo.a3049;

import android.app.Application;

import com.ixlazo.a3049.update.UpdateStrategy;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Application holding the packaged configuration and the
 * visibility of the home screen.
 */
public class IxlazoApp extends Application {

    private static final String CONFIG_ASSET = "config.properties";

    /**
     * config is null until onCreate runs; AudioPlayerService reads its aacEnabled entry.
     */
    public static Properties config;

    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();

        config = new Properties();
        try {
            InputStream in = getAssets().open(CONFIG_ASSET);
            config.load(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + CONFIG_ASSET, e);
        }

        registerActivityLifecycleCallbacks(new UpdateStrategy());

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
