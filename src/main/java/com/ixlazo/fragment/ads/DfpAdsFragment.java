/*
 * Shows a DFP banner as the fragment's view and keeps the inherited loaded flag in step with the
 * outcome of the last request. onCreateView builds the view with the unit ID from the parent
 * class, but no ad is requested until load is called. load posts the request to the UI thread, so
 * it may be called from other threads.
 */
package com.ixlazo.fragment.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class DfpAdsFragment extends AdvertisementFragment {

    public static final String TAG = DfpAdsFragment.class.getName();

    private PublisherAdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adView = new PublisherAdView(getActivity());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.w(TAG, "Ad failed to load: " + errorCode);
                loaded = false;
            }

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "Ad loaded");
                loaded = true;
            }
        });
        adView.setAdUnitId(getUnitId());
        adView.setAdSizes(AdSize.BANNER);
        return adView;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void load() {
        // load requires onCreateView to have run first, since adView is assigned only there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.loadAd(new PublisherAdRequest.Builder().build());
            }
        });
    }
}
