/*
 * Stand-in for Flurry's ad service, which is not served here: a fetched ad space
 * is received at once, and a displayed one puts a plain view into its banner.
 */
package com.flurry.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FlurryAds {

    private static FlurryAdListener listener;

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void fetchAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
        if (listener != null) {
            listener.spaceDidReceiveAd(adSpace);
        }
    }

    public static void displayAd(Context context, String adSpace, ViewGroup viewGroup) {
        if (listener == null || listener.shouldDisplayAd(adSpace, FlurryAdType.WEB_BANNER)) {
            viewGroup.removeAllViews();
            viewGroup.addView(new View(context));
            if (listener != null) {
                listener.onRendered(adSpace);
            }
        }
    }
}
