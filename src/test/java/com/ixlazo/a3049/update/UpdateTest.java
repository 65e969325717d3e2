/*
 * Exercises the bundle update flow against a local HTTP server that answers the latest-version
 * request and serves bundle zips. Each test points IxlazoApp's ixlazoApi setting at that server.
 * It runs DownloadUpdateService and InstallUpdateService synchronously through Robolectric's
 * intent-service controller. It then checks the preferences, files, alarms, started services and
 * bus events they leave. The reply status can be switched per test, and bundle downloads are
 * counted so a skipped download can be told from a repeated one.
 */
package com.ixlazo.a3049.update;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.WebView;

import com.google.common.io.Files;
import com.ixlazo.a3049.HomeActivity;
import com.ixlazo.a3049.IxlazoApp;
import com.ixlazo.a3049.TestSupport;
import com.ixlazo.javascript.ActivityIndicator;
import com.ixlazo.javascript.AndroidDevice;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The bundled index page as served by the content provider; a completed or fallen-back install
     * ends by loading it.
     */
    private static final String INDEX = "content://com.ixlazo.a3049.provider/assets/www/index.html";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file holding the update state, read here to check what the services stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("config.properties", Context.MODE_PRIVATE);
    private final TestSupport.Posted posted = new TestSupport.Posted();
    private HttpServer server;
    /**
     * query, status and bundleRequests are written on the server's thread and read on the test
     * thread, hence volatile.
     */
    private volatile String query;
    private volatile int status = 200;
    private volatile int bundleRequests;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The version reply points back at this same server, so the bundle download stays local.
        final String bundleUrl = "http://localhost:" + server.getAddress().getPort() + "/bundles/bundle-2.zip";
        server.createContext("/v4/api/applications/configuration/latest-version.json", exchange -> {
            query = exchange.getRequestURI().getQuery();
            // The alarm test expects this header to become a 5000 ms delay after a 202 reply.
            exchange.getResponseHeaders().add("Retry-After", "5");
            // The body is sent with whatever status the test chose, so a 202 still carries a
            // configuration, and that configuration must not be downloaded.
            TestSupport.respond(exchange, status, ("{\"configurationId\":2,\"url\":\"" + bundleUrl + "\",\"hash\":\"h2\","
                    + "\"critical\":false,\"modificationTime\":\"Tue, 02 Jun 2026 10:00:00 +0000\"}").getBytes(UTF_8));
        });
        server.createContext("/bundles/", exchange -> {
            bundleRequests++;
            TestSupport.respond(exchange, 200, bundle());
        });
        server.start();
        // Points the app's API setting at this server for the duration of the test.
        IxlazoApp.config.setProperty("ixlazoApi", "http://localhost:" + server.getAddress().getPort() + "/api");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void homeStartDownloadsANewerBundle() throws Exception {
        TestSupport.home();
        // Before any download, the home start records configuration 1, mdpi density and the assets
        // configuration path as the baseline.
        assertEquals(1, prefs.getLong(UpdateUtils.BUNDLE_CONFIGURATION_ID, -1));
        assertEquals("mdpi", prefs.getString(UpdateUtils.BUNDLE_SCREEN_DENSITY, null));
        assertEquals(UpdateUtils.ASSETS_CONFIGURATION_PATH, prefs.getString(UpdateUtils.CONFIGURATION_PATH, null));

        // The home start queued the download service; the same intent is reused for every download
        // below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadUpdateService.class.getName(), started.getComponent().getClassName());
        download(started);
        // The request must carry the network id, version 4, the density, the current configuration
        // id 1 and a full bundle type. Other parameters may also appear.
        assertTrue(query, Arrays.asList(query.split("&")).containsAll(Arrays.asList(
                "nid=3049", "version=4", "screen_density=mdpi", "baseConfigurationId=1", "bundleType=full")));
        File bundle = new File(prefs.getString(UpdateUtils.BUNDLE_PATH, ""));
        assertTrue(bundle.exists());
        assertEquals(app.getFilesDir(), bundle.getParentFile());
        assertEquals(2, prefs.getLong(UpdateUtils.BUNDLE_CONFIGURATION_ID, -1));
        assertEquals("h2", prefs.getString(UpdateUtils.BUNDLE_HASH, null));
        assertEquals(1, posted.updates.size());
        // The first update to a new configuration is not silent.
        assertFalse(posted.updates.get(0).isSilent());

        // the same configuration for this density: nothing to download
        download(started);
        // Only the bundle counter shows the skip; the version request itself still goes out.
        assertEquals(1, bundleRequests);
        assertEquals(1, posted.updates.size());

        // the same configuration for another density: downloaded again, silently
        prefs.edit().putString(UpdateUtils.BUNDLE_SCREEN_DENSITY, "xhdpi").commit();
        // Changing only the stored density makes the same configuration downloadable again, and
        // that update is flagged silent.
        download(started);
        assertEquals(2, bundleRequests);
        assertTrue(posted.updates.get(1).isSilent());
    }

    @Test
    public void acceptedOrFailedRequestsAreRetriedByAlarm() throws Exception {
        // The shadow records scheduled alarms without firing them.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        status = 202;
        // As the sequence below shows, this starts at attempt 0 of 3: attempts 0 and 1 set alarms
        // and attempt 2 does not. A 202 reply schedules the retry at now plus Retry-After.
        download(DownloadUpdateService.buildDownloadUpdateIntent(app, 0, 3));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The shadow clock stands still here, so elapsed realtime plus 5000 ms matches the trigger
        // exactly.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());

        // Fires the alarm by hand: the receiver turns the saved broadcast into a service start
        // with retry_attempt raised to 1.
        new DownloadUpdateService.AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(DownloadUpdateService.class.getName(), retry.getComponent().getClassName());
        assertEquals(1, retry.getIntExtra("retry_attempt", -1));
        download(retry);
        alarm = alarms.getNextScheduledAlarm();

        // the last attempt sets no alarm
        download(shadowOf(alarm.operation).getSavedIntent());
        assertNull(alarms.getNextScheduledAlarm());
        // None of the 202 replies led to a bundle download.
        assertEquals(0, bundleRequests);

        server.stop(0);
        // With the server gone the request fails, and the retry lands 10 s out rather than the 5 s
        // the header gave.
        download(DownloadUpdateService.buildDownloadUpdateIntent(app, 0, 3));
        assertEquals(SystemClock.elapsedRealtime() + 10000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void homeStartInstallsTheDownloadedBundle() throws Exception {
        // Simulates a finished download: a bundle is written and its path recorded, so the home
        // start finds it ready to install.
        File bundle = new File(app.getFilesDir(), "bundle-2.zip");
        Files.write(bundle(), bundle);
        UpdateUtils.setBundlePath(app, bundle.getAbsolutePath());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3)); // the host's clock starts at 0

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        WebView webView = TestSupport.webView(controller.get());
        ActivityIndicator indicator = TestSupport.jsInterface(controller.get(), ActivityIndicator.JS_INTERFACE_NAME);
        // The indicator shows while the install is pending and hides only once the reloaded page
        // finishes.
        assertTrue(indicator.isShowing());
        Intent install = shadowOf(app).getNextStartedService();
        assertEquals(InstallUpdateService.class.getName(), install.getComponent().getClassName());

        // Loading a blank page first lets the later INDEX check prove that the install reloaded
        // the page.
        webView.loadUrl("about:blank");
        install(install);
        String configuration = Files.asCharSource(new File(app.getFilesDir(), "resources/configuration.json"), UTF_8).read();
        // Installing rewrites the relative resources/logo.png into a provider URI under /files/.
        assertEquals("{\"logo\":\"content://com.ixlazo.a3049.provider/files/resources/logo.png\"}", configuration);
        assertEquals(UpdateUtils.FILES_DIR_CONFIGURATION_PATH, prefs.getString(UpdateUtils.CONFIGURATION_PATH, null));
        AndroidDevice device = TestSupport.jsInterface(controller.get(), AndroidDevice.JS_INTERFACE_NAME);
        assertEquals(UpdateUtils.FILES_DIR_CONFIGURATION_PATH, device.getConfigurationPath());
        // After the install the zip is gone from its download path and bundle_archive.zip exists;
        // the corrupt-bundle test relies on that archive.
        assertFalse(bundle.exists());
        assertTrue(new File(app.getFilesDir(), "bundle_archive.zip").exists());
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
        // Finishing the page load through the WebView's client hides the indicator.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, INDEX);
        assertFalse(indicator.isShowing());

        // another bundle waits until the home screen has been stopped for over two minutes
        Files.write(bundle(), bundle);
        // Restarting right after the stop means under two minutes stopped, so no install starts
        // even though a bundle waits.
        controller.pause().stop().restart();
        assertNull(shadowOf(app).getNextStartedService());
        controller.stop();
        // Stopped again and then three minutes later, the restart queues the install.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        controller.restart();
        assertEquals(InstallUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void corruptBundleFallsBackToTheArchiveOrTheAssets() throws Exception {
        StringBuilder noise = new StringBuilder();
        // Seeded printable noise makes a large entry that deflate can't shrink much, so the
        // archive cut to 2000 bytes is truncated and unreadable as a whole.
        new Random(1).ints(20000, 32, 127).forEach(c -> noise.append((char) c));
        byte[] corrupt = Arrays.copyOf(zip("resources/configuration.json", "{}", "big.txt", noise.toString()), 2000);
        File bundle = new File(app.getFilesDir(), "bundle-3.zip");
        Files.write(corrupt, bundle);
        UpdateUtils.setBundlePath(app, bundle.getAbsolutePath());
        // With no archive to fall back on, the failed install reverts to the assets configuration
        // and reloads the bundled index.
        install(InstallUpdateService.buildInstallUpdateIntent(app));
        assertEquals(UpdateUtils.ASSETS_CONFIGURATION_PATH, prefs.getString(UpdateUtils.CONFIGURATION_PATH, null));
        assertEquals(INDEX, posted.last());

        // Once an archive exists, a failed install instead starts another install pointed at the
        // archive, and that install succeeds.
        Files.write(bundle(), new File(app.getFilesDir(), "bundle_archive.zip"));
        install(InstallUpdateService.buildInstallUpdateIntent(app));
        Intent archive = shadowOf(app).getNextStartedService();
        assertEquals(new File(app.getFilesDir(), "bundle_archive.zip").getAbsolutePath(),
                archive.getStringExtra(InstallUpdateService.EXTRA_FILE_PATH));
        install(archive);
        assertEquals(UpdateUtils.FILES_DIR_CONFIGURATION_PATH, prefs.getString(UpdateUtils.CONFIGURATION_PATH, null));
    }

    private void download(Intent intent) {
        // Runs the intent on the test thread, then idles so work posted to the main looper is
        // delivered.
        Robolectric.buildIntentService(DownloadUpdateService.class, intent).create().handleIntent();
        TestSupport.idle();
    }

    private void install(Intent intent) {
        Robolectric.buildIntentService(InstallUpdateService.class, intent).create().handleIntent();
        TestSupport.idle();
    }

    /**
     * A minimal valid bundle: an index page and a configuration with a relative logo path.
     */
    private static byte[] bundle() throws IOException {
        return zip("index.html", "<html></html>", "resources/configuration.json", "{\"logo\":\"resources/logo.png\"}");
    }

    /**
     * Arguments alternate entry name and content; an odd count throws on the last name.
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndContents[i]));
            zip.write(namesAndContents[i + 1].getBytes(UTF_8));
        }
        zip.close();
        return bytes.toByteArray();
    }
}
