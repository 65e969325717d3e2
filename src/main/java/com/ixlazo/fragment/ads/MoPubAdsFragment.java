/*
 * Shows a MoPub banner as the fragment's whole view. onCreateView builds the MoPubView, attaches
 * this listener and the inherited unit ID, and enables auto-refresh. load then requests an ad on
 * the UI thread. The loaded and failed callbacks set the inherited loaded flag, and onDestroy
 * releases the view.
 */
package com.ixlazo.fragment.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MoPubAdsFragment extends AdvertisementFragment implements MoPubView.BannerAdListener {

    public static final String TAG = MoPubAdsFragment.class.getName();

    private MoPubView moPubView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moPubView = new MoPubView(getActivity());
        moPubView.setBannerAdListener(this);
        moPubView.setAdUnitId(getUnitId());
        moPubView.setAutorefreshEnabled(true);
        return moPubView;
    }

    @Override
    public void onDestroy() {
        // Null if the fragment is destroyed before onCreateView ever ran.
        if (moPubView != null) {
            moPubView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void load() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // moPubView is only set in onCreateView, so load must not run before it.
                moPubView.loadAd();
            }
        });
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Log.w(TAG, "Ad failed to load: " + errorCode);
        loaded = false;
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        Log.d(TAG, "Ad loaded");
        loaded = true;
    }
}
