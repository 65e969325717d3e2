/*
 * Checks start-up end to end under Robolectric. The launcher resolves to HomeActivity and the
 * application is IxlazoApp with the expected settings. The home WebView loads the bundled index
 * page through the app's content provider and exposes seven JavaScript interfaces, and a
 * WebViewLoadEvent posted on the bus reaches it. The provider serves assets and files-dir content
 * and refuses unknown paths.
 */
package com.ixlazo.a3049;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.WebViewLoadEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Authority of the app's content provider. URIs below it use /assets/ or /files/ as their
     * first path segment.
     */
    private static final String PROVIDER = "content://com.ixlazo.a3049.provider";

    @Test
    public void launcherShowsTheBundledPageWithItsInterfaces() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(),
                context.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        assertTrue(context instanceof IxlazoApp);
        assertEquals("http://localhost:8080/api", IxlazoApp.config.getProperty("ixlazoApi"));
        assertEquals("3049", IxlazoApp.config.getProperty("networkId"));

        HomeActivity activity = TestSupport.home();
        WebView webView = TestSupport.webView(activity);
        assertEquals(PROVIDER + "/assets/www/index.html", shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[]{"seDevice", "seDialog", "seActivityIndicator", "seAppirater",
                "seAdvertisement", "seAudioPlayer", "seFacebookConnect"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }

        // The Otto bus dispatches within post, so the load can be checked right away. The string
        // is JSON-quoted with its inner quotes escaped, the object prints as {"a":1} and 2 prints
        // as is, all joined by commas inside cb(...).
        BusProvider.getInstance().post(WebViewLoadEvent.asJsFunction("cb", "say \"hi\"", new JSONObject().put("a", 1), 2));
        assertEquals("javascript:cb(\"say \\\"hi\\\"\",{\"a\":1},2)", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void providerServesAssetsAndFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();

        Uri index = Uri.parse(PROVIDER + "/assets/www/index.html");
        // The provider must return the asset's bytes unchanged, so it is compared against
        // AssetManager's own read of the same file.
        assertArrayEquals(ByteStreams.toByteArray(context.getAssets().open("www/index.html")), read(resolver, index));
        assertEquals("text/html", resolver.getType(index));

        // A /files/ URI maps into the app's files directory: a file written there under resources/
        // is read back through the provider.
        File file = new File(context.getFilesDir(), "resources/configuration.json");
        file.getParentFile().mkdirs();
        Files.write("{\"id\":2}".getBytes(UTF_8), file);
        assertEquals("{\"id\":2}", new String(read(resolver, Uri.parse(PROVIDER + "/files/resources/configuration.json")), UTF_8));

        // A missing asset, a missing file and an unknown first segment must all surface as
        // FileNotFoundException.
        for (String missing : new String[]{"/assets/www/missing.html", "/files/missing.json", "/other/index.html"}) {
            try {
                read(resolver, Uri.parse(PROVIDER + missing));
                fail(missing);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    /**
     * Reads a URI fully and closes the stream even if reading fails. A refused URI throws from
     * openInputStream, before the try.
     */
    private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        InputStream in = resolver.openInputStream(uri);
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
