/*
 * Exercises the Advertisement bridge. show adds one banner fragment per known provider, tagged
 * with the provider name, into ads_container, and an unknown provider adds nothing. hide hides
 * that fragment, and a later show with the same unit id reuses and reloads it, while reload loads
 * it again in place. After the activity's state is saved, show puts a new fragment in place of the
 * old one.
 */
package com.ixlazo.fragment.ads;

import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixlazo.a3049.HomeActivity;
import com.ixlazo.a3049.R;
import com.ixlazo.a3049.TestSupport;
import com.ixlazo.javascript.Advertisement;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {

    @Test
    public void showsHidesAndReloadsBannersOfEachProvider() {
        HomeActivity activity = TestSupport.home();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Advertisement ads = TestSupport.jsInterface(activity, Advertisement.JS_INTERFACE_NAME);
        ViewGroup container = activity.findViewById(R.id.ads_container);

        ads.show("MoPub", "u1");
        ads.show("DoubleClickForPublishers", "u2");
        ads.show("Flurry", "u3");
        ads.show("Nobody", "u4");
        TestSupport.idle();
        AdvertisementFragment moPub = banner(fragments, "MoPub", "u1");
        assertEquals("u1", ((MoPubView) view(moPub)).getAdUnitId());
        assertTrue(view(banner(fragments, "DoubleClickForPublishers", "u2")) instanceof PublisherAdView);
        // The Flurry banner's view holds exactly one child, the bar that the FlurryAds stub's
        // displayAd adds after clearing the group.
        assertEquals(1, ((ViewGroup) view(banner(fragments, "Flurry", "u3"))).getChildCount());
        assertNull(fragments.findFragmentByTag("Nobody"));
        // Only three of the four show calls name a known provider, so the container holds three
        // views.
        assertEquals(3, container.getChildCount());

        ads.hide("MoPub");
        TestSupport.idle();
        assertTrue(moPub.isHidden());
        // Clearing loaded by hand lets the next assertions prove that show on a hidden fragment
        // loads the ad again; the same is done before reload.
        moPub.loaded = false;
        ads.show("MoPub", "u1");
        TestSupport.idle();
        // The same provider and unit id reuse the existing fragment instance instead of adding
        // another.
        assertSame(moPub, fragments.findFragmentByTag("MoPub"));
        assertFalse(moPub.isHidden());
        assertTrue(moPub.isLoaded());

        moPub.loaded = false;
        ads.reload("MoPub");
        assertTrue(moPub.isLoaded());

        // Once state is saved, show with a new unit id gives a different fragment, yet the
        // container still holds three views, so the old MoPub banner is not kept alongside it.
        new Instrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
        ads.show("MoPub", "u5");
        TestSupport.idle();
        assertNotSame(moPub, banner(fragments, "MoPub", "u5"));
        assertEquals(3, container.getChildCount());
    }

    /** The banner view, inside the support library's wrapper. */
    private static View view(AdvertisementFragment fragment) {
        return ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    /**
     * Finds the fragment by its provider tag and asserts its unit id, that its ad has loaded and
     * that its view sits directly in ads_container. A tag with no fragment ends in a
     * NullPointerException, not an assertion failure.
     */
    private static AdvertisementFragment banner(FragmentManager fragments, String provider, String unitId) {
        AdvertisementFragment fragment = (AdvertisementFragment) fragments.findFragmentByTag(provider);
        assertEquals(unitId, fragment.getUnitId());
        assertTrue(fragment.isLoaded());
        assertEquals(R.id.ads_container, ((ViewGroup) fragment.getView().getParent()).getId());
        return fragment;
    }
}
