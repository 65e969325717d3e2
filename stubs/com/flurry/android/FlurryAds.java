/*
 * Stand-in for Flurry's ad service, which is not served here: a fetched ad space
 * is received at once, and a displayed one puts a plain orange bar into its banner.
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
            // the stand-in ad shows as a plain orange banner bar
            View ad = new View(context);
            ad.setBackgroundColor(0xFFEF6C00);
            viewGroup.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (50 * context.getResources().getDisplayMetrics().density));
            if (listener != null) {
                listener.onRendered(adSpace);
            }
        }
    }
}
