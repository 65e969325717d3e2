package com.ixlazo.a3049.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ixlazo.a3049.IxlazoApp;
import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.MainThreadBus;
import com.ixlazo.a3049.event.WebViewLoadEvent;
import com.ixlazo.api.LatestVersion;
import com.squareup.otto.Bus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UpdateUtils {

    private static final String TAG = UpdateUtils.class.getName();

    public static final String DATE_FORMAT_RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

    /**
     * Locale.US keeps English day and month names whatever the device locale is.
     */
    private static final SimpleDateFormat RFC_822 = new SimpleDateFormat(DATE_FORMAT_RFC_822, Locale.US);

    public static final String BUNDLE_PATH = "bundle.path";
    public static final String BUNDLE_URL = "bundle.url";
    public static final String BUNDLE_HASH = "bundle.hash";
    public static final String BUNDLE_CRITICAL = "bundle.critical";
    public static final String BUNDLE_CONFIGURATION_ID = "bundle.configurationId";
    public static final String BUNDLE_SCREEN_DENSITY = "bundle.screenDensity";
    public static final String BUNDLE_API_VERSION = "bundle.apiVersion";
    public static final String BUNDLE_MODIFICATION_TIME = "bundle.modificationTime";
    private static final String BUNDLE_TYPE_DIFF = "diff";
    private static final String BUNDLE_TYPE_FULL = "full";

    /**
     * Selects the configuration the web view loads. getBundleType also uses it to choose the
     * requested bundle type.
     */
    public static final String CONFIGURATION_PATH = "configuration_path";
    public static final String ASSETS_CONFIGURATION_PATH = "content://com.ixlazo.a3049.provider/assets/www/resources/configuration.json";
    public static final String FILES_DIR_CONFIGURATION_PATH = "content://com.ixlazo.a3049.provider/files/resources/configuration.json";

    /**
     * This method checks if the bundle was already downloaded
     *
     * @return true if file exists
     */
    public static boolean isUpdateDownloaded(Context ctx) {
        File bundle = new File(UpdateUtils.getBundlePath(ctx));

        return bundle.exists();
    }

    public static String getBundlePath(Context ctx) {
        SharedPreferences config = ctx.getSharedPreferences("config.properties", ctx.MODE_PRIVATE);

        // Empty string until a download stores a path.
        return config.getString(BUNDLE_PATH, "");
    }

    public static void setBundlePath(Context ctx, String path) {
        SharedPreferences config = ctx.getSharedPreferences("config.properties", ctx.MODE_PRIVATE);
        config.edit().putString(BUNDLE_PATH, path).commit();
    }

    /**
     * Check if latest version retrieved from server is newer than currently
     * downloaded bundle.
     *
     * @param latestVersion latest version retrieved from server
     * @return True if latest version has a greater configuration id than the
     * installed bundle, false otherwise
     */
    public static boolean isUpdateAvailable(Context ctx, LatestVersion latestVersion) {

        // Check only configurationId, this is guaranteed to be increased
        // after each publishing.
        SharedPreferences config = ctx.getSharedPreferences("config.properties", ctx.MODE_PRIVATE);
        // -1 when nothing is stored, so any server id of 0 or more counts as an update.
        long configurationId = config.getLong(BUNDLE_CONFIGURATION_ID, -1);

        return latestVersion.configurationId > configurationId;
    }


    /**
     * Checks whether the device screen density matches the density of the current bundle
     *
     * @param ctx
     * @return true if screen densities are the same, false if the bundle needs updating
     */
    public static boolean isDeviceScreenDensitySameAsBundle(Context ctx) {
        SharedPreferences config = ctx.getSharedPreferences("config.properties", ctx.MODE_PRIVATE);

        String currentBundleScreenDensity = config.getString(BUNDLE_SCREEN_DENSITY, "");

        // Screendensity changed, diff bundle does not equal current graphics, update
        final String density = getDensityName(ctx);

        // getDensityName never returns an empty string, so an unset stored density always reports
        // a mismatch.
        if (!density.equalsIgnoreCase(currentBundleScreenDensity))
            return false;
        else
            return true;
    }


    /**
     * Decides whether bundle in assets folder is more up to date than downloaded bundle
     *
     * @param ctx
     * @return True if bundle in asset folder is newer, false otherwise
     */
    public static boolean isPackagedBundleNewerThanDownloadedBundle(Context ctx) {

        boolean isPackagedBundleNewer = false;

        SharedPreferences config = ctx.getSharedPreferences("config.properties", ctx.MODE_PRIVATE);
        int packagedBundleApiVersion = Integer.parseInt(IxlazoApp.config.getProperty("apiVersion"));
        int downloadedBundleApiVersion = -1;
        try {
            // getInt throws ClassCastException if the key holds another type. The exception is
            // caught, so the -1 default stands.
            downloadedBundleApiVersion = config.getInt(BUNDLE_API_VERSION, -1);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Crashlytics.logException(e);
        }

        long packagedBundleConfigurationId = Long.parseLong(
                IxlazoApp.config.getProperty(BUNDLE_CONFIGURATION_ID));
        long downloadedBundleConfigurationId = -1;

        try {
            downloadedBundleConfigurationId = config.getLong(BUNDLE_CONFIGURATION_ID, -1);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Crashlytics.logException(e);
        }

        // Either a higher API version or a higher configuration id makes the packaged bundle win.
        // For example, packaged 3/10 against downloaded 3/12 gives false, while packaged 4/10
        // against downloaded 3/12 gives true.
        isPackagedBundleNewer = packagedBundleApiVersion > downloadedBundleApiVersion;
        isPackagedBundleNewer |= packagedBundleConfigurationId > downloadedBundleConfigurationId;


        return isPackagedBundleNewer;
    }

    /**
     * Used to copy packaged with apk configuration.properties/
     * Needs to be done if the packaged bundle is newer than downloaded one
     *
     * @param ctx
     */
    public static void copyPackagedBundlePropertiesToPreferences(Context ctx) {

        // The property keys here are the same strings as the preference keys, for example
        // bundle.configurationId. The API version is the exception and is read from "apiVersion".
        LatestVersion bundleVersion = new LatestVersion();
        bundleVersion.configurationId = Long.parseLong(
                IxlazoApp.config.getProperty(UpdateUtils.BUNDLE_CONFIGURATION_ID));

        bundleVersion.url = IxlazoApp.config.getProperty(UpdateUtils.BUNDLE_URL);
        bundleVersion.hash = IxlazoApp.config.getProperty(UpdateUtils.BUNDLE_HASH);
        bundleVersion.critical = Boolean.valueOf(
                IxlazoApp.config.getProperty(UpdateUtils.BUNDLE_CRITICAL));

        bundleVersion.screenDensity = IxlazoApp.config.getProperty(UpdateUtils.BUNDLE_SCREEN_DENSITY);
        bundleVersion.apiVersion = Integer.parseInt(IxlazoApp.config.getProperty("apiVersion"));

        try {
            // On a parse failure, modificationTime keeps its LatestVersion default. The format
            // call in updateBundlePreferences is guarded for that case.
            bundleVersion.modificationTime = RFC_822.parse(IxlazoApp.config.getProperty(UpdateUtils.BUNDLE_MODIFICATION_TIME));
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        UpdateUtils.updateBundlePreferences(ctx, bundleVersion);

    }


    /**
     * Updates latest version properties in preferences
     *
     * @param ctx           android context
     * @param latestVersion version whose properties are stored
     */
    public static void updateBundlePreferences(Context ctx, LatestVersion latestVersion) {

        SharedPreferences config = ctx.getSharedPreferences("config.properties", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putLong(UpdateUtils.BUNDLE_CONFIGURATION_ID, latestVersion.configurationId);
        editor.putString(UpdateUtils.BUNDLE_URL, latestVersion.url);
        editor.putString(UpdateUtils.BUNDLE_HASH, latestVersion.hash);
        editor.putBoolean(UpdateUtils.BUNDLE_CRITICAL, latestVersion.critical);

        editor.putString(UpdateUtils.BUNDLE_SCREEN_DENSITY, latestVersion.screenDensity);
        editor.putInt(UpdateUtils.BUNDLE_API_VERSION, latestVersion.apiVersion);

        // A missing or unformattable date skips only this key; the rest is still committed.
        try {
            editor.putString(UpdateUtils.BUNDLE_MODIFICATION_TIME,
                    RFC_822.format(latestVersion.modificationTime));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // commit writes synchronously, so later reads in this process see the new values.
        editor.commit();
    }

    public static String getDensityName(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // For example, 4.0 maps to xxhdpi, 1.33 to mdpi, and anything below 1.0 to ldpi.
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Stores the configuration path to use and notifies the app to
     * load the webpage again.
     */
    public static void restartAppWith(Context ctx, String configPath) {
        SharedPreferences config = ctx.getSharedPreferences("config.properties", ctx.MODE_PRIVATE);
        // The path is committed before the event is posted, so it is stored by the time the reload
        // is requested.
        config.edit().putString(CONFIGURATION_PATH, configPath).commit();
        // The same packaged index.html is always reloaded; only the stored configuration path
        // differs.
        Bus bus = new MainThreadBus(BusProvider.getInstance());
        // handle restart
        bus.post(new WebViewLoadEvent("content://com.ixlazo.a3049.provider/assets/www/index.html"));
    }

    protected static String getBundleType(Context ctx) {
        SharedPreferences config = ctx.getSharedPreferences("config.properties", ctx.MODE_PRIVATE);
        // Until a path is stored the default is the assets path, so a fresh install asks for a
        // full bundle. Any other stored path asks for a diff.
        String mode = config.getString(CONFIGURATION_PATH, ASSETS_CONFIGURATION_PATH);

        String bundleType;
        if (ASSETS_CONFIGURATION_PATH.equals(mode))
            bundleType = BUNDLE_TYPE_FULL;
        else
            bundleType = BUNDLE_TYPE_DIFF;


        return bundleType;
    }
}
