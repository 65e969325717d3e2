package com.ixlazo.javascript;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixlazo.a3049.R;
import com.ixlazo.fragment.ads.AdvertisementFragment;

/**
 * Lets page scripts manage ad fragments in ads_container, one per provider, each tagged with the
 * provider name.
 */
public class Advertisement {

    public static final String JS_INTERFACE_NAME = "seAdvertisement";

    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;

    public Advertisement(FragmentActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    @JavascriptInterface
    public void show(String provider, String unitId) {
        Log.d(JS_INTERFACE_NAME, "show" +
                "(provider=" + provider +
                ", unitId=" + unitId + ")");

        FragmentTransaction ft = fragmentManager.beginTransaction();

        AdvertisementFragment adFragment = (AdvertisementFragment) fragmentManager.findFragmentByTag(provider);

        if (adFragment != null) {
            // unitId must be non-null, because it is compared with equals() below.
            String currentUnitId = adFragment.getUnitId();
            // Check if fragment for provider already exists.
            // If so check if unit ID changed or not. If not then tweak the old
            // fragment appropriately (hide/show, reload), otherwise additional code issues a proper
            // add fragment action.
            if (unitId.equals(currentUnitId)) {
                // Reload the existing fragment.
                adFragment.load();

                // The reload happens either way, but the transaction is committed only when the
                // fragment must be unhidden. Otherwise it is dropped uncommitted.
                if (adFragment.isHidden()) {
                    ft.show(adFragment);
                    ft.commitAllowingStateLoss();
                }

                return;
            }
            // The unit ID changed: the old fragment gives its place to the new one.
            ft.remove(adFragment);
        }

        // If we get here then we want to add new fragment for provider.
        AdvertisementFragment newAdFragment = (AdvertisementFragment) AdvertisementFragment.Factory.create(
                activity,
                provider,
                unitId);

        // When the factory returns null, nothing is committed. A pending remove of the old
        // fragment is then dropped too, and the old fragment stays in place.
        if (newAdFragment != null) {
            // The provider tag is what show, hide and reload use later to find this fragment.
            ft.add(R.id.ads_container, newAdFragment, provider);
            // The remove of the old fragment and the add of the new one commit together as one
            // transaction.
            ft.commitAllowingStateLoss();
        }
    }

    @JavascriptInterface
    public void hide(String provider) {
        Log.d(JS_INTERFACE_NAME, "hide" +
                "(provider=" + provider + ")");

        FragmentTransaction ft = fragmentManager.beginTransaction();
        AdvertisementFragment adFragment = (AdvertisementFragment) fragmentManager.findFragmentByTag(provider);
        // Fragments that are already hidden, or not yet added, are left alone and nothing is
        // committed.
        if ((adFragment != null) && adFragment.isVisible()) {
            ft.hide(adFragment);

            // Commit even if the activity state was already saved
            ft.commitAllowingStateLoss();
        }
    }

    @JavascriptInterface
    public void reload(String provider) {
        Log.d(JS_INTERFACE_NAME, "reload" +
                "(provider=" + provider + ")");

        AdvertisementFragment adFragment = (AdvertisementFragment) fragmentManager.findFragmentByTag(provider);
        if (adFragment != null) {
            // A reload does not unhide the fragment. Only show() does that.
            adFragment.load();
        }
    }

}
