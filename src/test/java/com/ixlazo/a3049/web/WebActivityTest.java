/*
 * Drives WebActivity, opened with a url extra, under Robolectric. The first test checks the page
 * load, header images taken from the provider's assets, and the progress bar across page start,
 * finish and error. It also checks the navigation bar's back, reload and open-in-browser buttons
 * and the header back button. The second test checks three things: non-web links and other
 * downloads go to other apps, PDF downloads load through a document viewer, and an invalid url
 * finishes the activity at once. The @Before replaces the image loader's configuration so asset
 * images come from memory.
 */
package com.ixlazo.a3049.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixlazo.a3049.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The shadow WebView only records loads, so no network is touched.
     */
    private static final String PAGE = "https://example.org/a";
    /**
     * Prefix put before a PDF's address so it is shown embedded; the address is appended as is.
     */
    private static final String PDF_VIEWER = "http://docs.google.com/gview?embedded=true&url=";

    @Before
    public void initImageLoaderForThisApplication() {
        // The host keeps the ImageLoader singleton across the tests' applications, and ImageLoader 1.8.6
        // holds a loading image's target weakly, so the tests' garbage collections cancel loads:
        // the assets' image is served from its memory cache.
        final Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // destroy comes before init because the singleton keeps an earlier test's configuration,
        // and init leaves an existing one in place.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication())
                .memoryCache(new WeakMemoryCache() {
                    @Override
                    public Bitmap get(String key) {
                        // Cache keys are the image URI followed by an underscore and a size, hence
                        // the prefix match; every other key misses.
                        return key.startsWith("content://com.ixlazo.a3049.provider/assets/www/back.png_") ? image : null;
                    }
                }).build());
    }

    @Test
    public void showsThePageWithNavigationAndHeaderImages() throws Exception {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent(PAGE)
                .putExtra("showNavigation", true)
                .putExtra("backButton", "back.png")
                .putExtra("navigationBarBackground", "back.png")).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        // relative image URIs are taken from the provider's assets
        ImageView backButton = activity.findViewById(R.id.back_btn);
        // The 40x20 cached bitmap is scaled to the button height and keeps its 2:1 ratio, so its
        // width is twice the height.
        int height = activity.getResources().getDimensionPixelSize(R.dimen.web_navigation_back_btn_height);
        assertEquals(height, backButton.getDrawable().getIntrinsicHeight());
        assertEquals(2 * height, backButton.getDrawable().getIntrinsicWidth());
        View header = activity.findViewById(R.id.header);
        // The header background is the same image tiled horizontally.
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) header.getBackground()).getTileModeX());

        View progress = activity.findViewById(R.id.progress_bar);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Progress shows during a load and hides after finish; an error after a start hides it
        // too.
        client.onPageStarted(webView, PAGE, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, PAGE);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", PAGE);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // showNavigation true makes the navigation bar visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_bar).getVisibility());
        // Gives the WebView history so the navigate-back button has somewhere to go.
        shadowOf(webView).setCanGoBack(true);
        activity.findViewById(R.id.navigate_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.findViewById(R.id.reload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Open in browser hands the current page to another app as a VIEW intent.
        activity.findViewById(R.id.open_in_browser).performClick();
        assertViewStarted(activity, PAGE);

        // The header back button finishes the activity rather than navigating the WebView.
        backButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handsOffLinksAndDownloadsAndRefusesInvalidUrls() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent(PAGE)).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A mailto link goes to another app and returns true, leaving the last load unchanged. A
        // web URL returns false and becomes the last load.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        assertViewStarted(activity, "mailto:info@example.org");
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/b"));
        assertEquals("https://example.org/b", shadowOf(webView).getLastLoadedUrl());

        DownloadListener downloads = shadowOf(webView).getDownloadListener();
        // A PDF is recognised by a .pdf path, by the application/pdf type, or by a .pdf filename
        // in Content-Disposition. Each case loads through the viewer and starts no activity.
        downloads.onDownloadStart("https://example.org/doc.pdf", "", null, "application/octet-stream", 1);
        assertEquals(PDF_VIEWER + "https://example.org/doc.pdf", shadowOf(webView).getLastLoadedUrl());
        downloads.onDownloadStart("https://example.org/get?id=1", "", null, "application/pdf", 1);
        assertEquals(PDF_VIEWER + "https://example.org/get?id=1", shadowOf(webView).getLastLoadedUrl());
        downloads.onDownloadStart("https://example.org/get?id=2", "", "attachment; filename=\"b.pdf\"", "", 1);
        assertEquals(PDF_VIEWER + "https://example.org/get?id=2", shadowOf(webView).getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Any other download, here a zip, is handed to another app.
        downloads.onDownloadStart("https://example.org/b.zip", "", "attachment; filename=\"b.zip\"", "application/zip", 1);
        assertViewStarted(activity, "https://example.org/b.zip");

        // An invalid url extra makes the activity finish during create.
        assertTrue(Robolectric.buildActivity(WebActivity.class, intent("not a url")).create().get().isFinishing());
        // checkActivities(true) makes starting an activity with no handler throw. tel: still
        // returns true, so that failure does not escape the client.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:1"));
    }

    private static Intent intent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
    }

    /**
     * Takes the next started activity from the shadow and checks it is a VIEW of the given
     * address.
     */
    private static void assertViewStarted(WebActivity activity, String url) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }
}
