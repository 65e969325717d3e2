package com.ixlazo.a3049.update;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import com.ixlazo.a3049.HomeActivity;

public class UpdateStrategy implements Application.ActivityLifecycleCallbacks {

    private static final String ON_STOP_TIME_IN_MILLIS = "on_stop_time";

    private static final int MAX_NUM_OF_RETRYS = 3;

    // Two minutes in milliseconds
    private static final long TWO_MINUTES_IN_MILLIS = 1000 * 60 * 2;

    // This is an inexact time prior to which we are allowed to update installed bundle
    private static final long ALLOWED_STOP_INTERVAL_BEFORE_UPDATE = TWO_MINUTES_IN_MILLIS;

    // On stop time of activity that controls update
    private long onStopTimeInMillis = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Only activities that belong to webview should control
        // if update should happen
        if (activity instanceof HomeActivity) {

            // Restore most recent onStop time from bundle. If it isn't
            // set, then 0 is used as initial time.
            if (bundle != null) {
                this.onStopTimeInMillis = bundle.getLong(ON_STOP_TIME_IN_MILLIS, 0);
            }

            if (UpdateUtils.isPackagedBundleNewerThanDownloadedBundle(activity)) {
                UpdateUtils.copyPackagedBundlePropertiesToPreferences(activity);
                UpdateUtils.restartAppWith(activity, UpdateUtils.ASSETS_CONFIGURATION_PATH);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only activities that belong to webview should control
        // if update should happen
        if (activity instanceof HomeActivity) {
            // If update is downloaded, check if enough time has passed since
            // the activity was stopped to install it, otherwise download the
            // latest version
            if (UpdateUtils.isUpdateDownloaded(activity)) {
                Time now = new Time();
                now.setToNow();

                // Find time difference in milliseconds between now and
                // the previous stop event.
                long currentTimeMillis = now.toMillis(true);
                long timeInterval = currentTimeMillis - this.onStopTimeInMillis;

                // If time difference is bigger then 2 minutes, there is an update
                // ready and it needs to be installed.
                if (timeInterval > ALLOWED_STOP_INTERVAL_BEFORE_UPDATE) {
                    Intent installUpdateIntent = InstallUpdateService.buildInstallUpdateIntent(activity);
                    activity.startService(installUpdateIntent);

                    ((HomeActivity) activity).onUpdateStart();
                }
            } else {
                // Always try to download latest version of config with first
                // value of retry on 0 and highest possible retry number
                // set to predefined value.
                int attempt = 0;
                Intent intent = DownloadUpdateService.buildDownloadUpdateIntent(activity, attempt, MAX_NUM_OF_RETRYS);
                activity.startService(intent);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only activities that belong to webview should control
        // if update should happen
        if (activity instanceof HomeActivity) {
            // Remember time of stop. This is later used to calculate
            // if update should happen.
            Time now = new Time();
            now.setToNow();

            this.onStopTimeInMillis = now.toMillis(true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Only activities that belong to webview should control
        // if update should happen
        if (activity instanceof HomeActivity) {
            bundle.putLong(ON_STOP_TIME_IN_MILLIS, this.onStopTimeInMillis);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
