/*
 * Base fragment for ad banners. It carries an ad unit ID from its creation arguments through saved
 * state, then asks the subclass to load once the view exists. The nested Factory looks up a
 * concrete fragment class name by provider name and builds that fragment with the unit ID in its
 * arguments, where onCreate reads it back. Subclasses implement load(). The loaded flag starts
 * false, is never changed here, and is reported by isLoaded().
 */
package com.ixlazo.fragment.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AdvertisementFragment extends Fragment {

    public static final String EXTRA_UNIT_ID = "unitId";

    protected String unitId;
    protected boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the ID comes from the arguments set by Factory.create; after
        // recreation it comes from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            unitId = getArguments().getString(EXTRA_UNIT_ID);
        } else {
            unitId = savedInstanceState.getString(EXTRA_UNIT_ID);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // load() runs every time the view is created, so a recreated view requests the ad again.
        load();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the arguments bundle, so onCreate reads either source the same way.
        outState.putString(EXTRA_UNIT_ID, unitId);
    }

    public String getUnitId() {
        return unitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public abstract void load();

    public static class Factory {

        private static final String TAG = Factory.class.getName();
        public static final String PROVIDER_MOPUB = "MoPub";
        public static final String PROVIDER_DFP = "DoubleClickForPublishers";
        public static final String PROVIDER_FLURRY = "Flurry";

        private static final Map<String, String> PROVIDER_MAP;

        static {
            // The keys are the three PROVIDER_* names, and the unmodifiable wrapper fixes the set
            // at class load.
            PROVIDER_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {{
                put(PROVIDER_MOPUB, MoPubAdsFragment.class.getName());
                put(PROVIDER_DFP, DfpAdsFragment.class.getName());
                put(PROVIDER_FLURRY, FlurryAdsFragment.class.getName());
            }});
        }

        public static Fragment create(Context ctx, String provider, String unitId) {
            Fragment fragment = null;

            String fname = PROVIDER_MAP.get(provider);
            // An unknown provider only logs, and the method returns null, so callers must check
            // the result; for example, create(ctx, "Flurry", "abc") builds FlurryAdsFragment with
            // unitId "abc".
            if (fname == null) {
                Log.d(TAG, "Unknown advertisement provider: " + provider);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_UNIT_ID, unitId);

                // Instantiates the class by name and attaches the bundle as its arguments.
                fragment = Fragment.instantiate(ctx, fname, bundle);
            }

            return fragment;
        }
    }
}
