/*
 * Stand-in for Google's DoubleClick for Publishers banner view (an ad service),
 * which is not served here: loading an ad reports it loaded.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Ignored here. Google's view needs the unit id set once before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public void loadAd(PublisherAdRequest request) {
        // the stand-in ad shows as a plain green banner bar
        setBackgroundColor(0xFF2E7D32);
        setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void destroy() {
        adListener = null;
    }
}
