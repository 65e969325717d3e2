/*
 * Shows a Flurry banner ad inside a FrameLayout that is the fragment's whole view. onCreate
 * registers the fragment as the Flurry listener. load asks Flurry, on the UI thread, to fetch an
 * ad for the inherited unit ID into that frame. spaceDidReceiveAd then displays it there, and the
 * receive, fail and render-failed callbacks keep the inherited loaded flag in step with the
 * outcome.
 */
package com.ixlazo.fragment.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

public class FlurryAdsFragment extends AdvertisementFragment implements FlurryAdListener {

    public static final String TAG = FlurryAdsFragment.class.getName();

    private FrameLayout mBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A static call on FlurryAds, so the listener is set on the library itself rather than on
        // one view.
        FlurryAds.setAdListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame starts empty and receives the ad once spaceDidReceiveAd displays it.
        mBanner = new FrameLayout(getActivity());
        return mBanner;
    }

    @Override
    public void load() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mBanner must already exist, so load has to come after onCreateView.
                FlurryAds.fetchAd(getActivity(), getUnitId(), mBanner, FlurryAdSize.BANNER_BOTTOM);
            }
        });
    }

    @Override
    public void onAdClicked(String adSpace) {
    }

    @Override
    public void onAdClosed(String adSpace) {
    }

    @Override
    public void onAdOpened(String adSpace) {
    }

    @Override
    public void onApplicationExit(String adSpace) {
    }

    @Override
    public void onRenderFailed(String adSpace) {
        Log.w(TAG, "Ad render failed: " + adSpace);
        loaded = false;
    }

    @Override
    public void onVideoCompleted(String adSpace) {
    }

    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
        // Returning true lets every offered ad type be displayed.
        return true;
    }

    @Override
    public void spaceDidFailToReceiveAd(String adSpace) {
        Log.w(TAG, "Ad failed to load: " + adSpace);
        loaded = false;
    }

    @Override
    public void spaceDidReceiveAd(String adSpace) {
        Log.d(TAG, "Ad received: " + adSpace);
        // Shows the ad in the same frame passed to fetchAd, using the space name reported by the
        // callback.
        FlurryAds.displayAd(getActivity(), adSpace, mBanner);
        loaded = true;
    }

    @Override
    public void onRendered(String adSpace) {
    }
}
