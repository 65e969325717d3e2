/*
 * Replacement for the small Appirater library (com.sbstrm.appirater), which is not served here:
 * launches and significant events are counted in the preferences "<package>.appirater", and the
 * rating dialog is shown once the launches_until_prompt and days_until_prompt stored there are reached.
 */
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Appirater {

    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_EVENT_COUNT = "event_count";
    private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
    private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";
    private static final String PREF_LAUNCHES_UNTIL_PROMPT = "launches_until_prompt";
    private static final String PREF_DAYS_UNTIL_PROMPT = "days_until_prompt";

    private static final int DEFAULT_LAUNCHES_UNTIL_PROMPT = 7;
    private static final int DEFAULT_DAYS_UNTIL_PROMPT = 3;
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    public static void appLaunched(Context context) {
        count(context, PREF_LAUNCH_COUNT);
    }

    public static void significantEvent(Context context) {
        count(context, PREF_EVENT_COUNT);
    }

    private static void count(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater", 0);
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, now);
        prefs.edit()
                .putInt(key, prefs.getInt(key, 0) + 1)
                .putLong(PREF_DATE_FIRST_LAUNCHED, firstLaunch)
                .commit();

        int launches = prefs.getInt(PREF_LAUNCH_COUNT, 0);
        int launchesUntilPrompt = prefs.getInt(PREF_LAUNCHES_UNTIL_PROMPT, DEFAULT_LAUNCHES_UNTIL_PROMPT);
        int daysUntilPrompt = prefs.getInt(PREF_DAYS_UNTIL_PROMPT, DEFAULT_DAYS_UNTIL_PROMPT);
        if (launches >= launchesUntilPrompt && now >= firstLaunch + daysUntilPrompt * DAY_IN_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it.")
                .setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit()
                                .putInt(PREF_LAUNCH_COUNT, 0)
                                .putLong(PREF_DATE_FIRST_LAUNCHED, System.currentTimeMillis())
                                .commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }
}
