/*
 * Stand-in for Flurry's analytics service, which is not served here:
 * page views are written to the log.
 */
package com.flurry.android;

import android.util.Log;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onPageView() {
        Log.i(TAG, "onPageView");
    }
}
