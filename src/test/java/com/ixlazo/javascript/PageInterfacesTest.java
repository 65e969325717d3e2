/*
 * Checks four JavaScript bridge objects that HomeActivity exposes to its page. AndroidDevice
 * serves the configuration, a device id that survives recreation and locale-dependent system info.
 * Dialog maps button labels to callback names. ActivityIndicator shows only while the activity is
 * resumed. Appirater prompts after a set number of finished page loads. The default locale is
 * saved per instance and restored after each test because seDevice changes it.
 */
package com.ixlazo.javascript;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.ixlazo.a3049.HomeActivity;
import com.ixlazo.a3049.TestSupport;
import com.ixlazo.a3049.update.UpdateUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageInterfacesTest {

    /**
     * Captured when the test instance is created, so each test gets back the locale it started
     * with.
     */
    private final Locale locale = Locale.getDefault();
    private final TestSupport.Posted posted = new TestSupport.Posted();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void seDevice() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        AndroidDevice device = TestSupport.jsInterface(controller.get(), AndroidDevice.JS_INTERFACE_NAME);

        // getConfig returns a JSON string, so it is parsed to check each key on its own.
        JSONObject config = new JSONObject(device.getConfig());
        assertEquals("http://localhost:8080/api", config.getString("ixlazoApi"));
        assertEquals("3049", config.getString("networkId"));
        assertTrue(config.getBoolean("loadLocalResources"));
        assertFalse(config.getBoolean("designMode"));
        assertEquals(UpdateUtils.ASSETS_CONFIGURATION_PATH, device.getConfigurationPath());

        String id = device.getDeviceId();
        // The 16-character id must match after recreate, so it is not tied to the activity
        // instance.
        assertEquals(16, id.length());
        controller.recreate();
        AndroidDevice recreated = TestSupport.jsInterface(controller.get(), AndroidDevice.JS_INTERFACE_NAME);
        assertEquals(id, recreated.getDeviceId());

        Locale.setDefault(Locale.US);
        device.getSysInfo("cb");
        String url = posted.last();
        assertTrue(url, url.startsWith("javascript:cb({") && url.endsWith("})"));
        // The JSON is the callback's only argument. "javascript:cb(" is 14 characters, so
        // substring(14, length - 1) cuts away that prefix and the closing parenthesis, leaving
        // {...}.
        JSONObject info = new JSONObject(url.substring("javascript:cb(".length(), url.length() - 1));
        assertEquals("en_US", info.getString("locale"));
        // measurementSystem follows the default locale: U.S. for en_US here, Metric once the
        // locale is Germany.
        assertEquals("U.S.", info.getString("measurementSystem"));
        assertNotNull(info.getString("dateFormat"));
        assertNotNull(info.getString("timeFormat"));
        assertTrue(info.getBoolean("isPositionFixedSupported"));
        Locale.setDefault(Locale.GERMANY);
        device.getSysInfo("cb");
        assertTrue(posted.last().contains("\"measurementSystem\":\"Metric\""));

        device.onPageChange();
        // onPageChange reaches the FlurryAgent stub, whose only effect is this log entry.
        assertEquals("onPageView", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
    }

    @Test
    public void seDialog() throws Exception {
        Dialog dialog = TestSupport.jsInterface(TestSupport.home(), Dialog.JS_INTERFACE_NAME);

        // The first show runs on its own thread, as calls from the page's bridge do. The thread is
        // joined and the main looper idled before the dialog is read.
        Thread bridge = new Thread(() -> dialog.show("Title", "Message", new String[]{"ok"}, new String[]{"OK"}));
        bridge.start();
        bridge.join();
        TestSupport.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(alert).getTitle().toString());
        assertEquals("Message", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking the single button posts the callback name paired with it, with no arguments.
        assertEquals("javascript:ok()", posted.last());

        // With two buttons, the first callback goes to the negative button and the second to the
        // positive one. Empty title and message are kept as empty text.
        dialog.show("", "", new String[]{"no", "yes"}, new String[]{"No", "Yes"});
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", shadowOf(alert).getTitle().toString());
        assertEquals("", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:no()", posted.last());
        // Both buttons of the same dialog post their own callbacks.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:yes()", posted.last());
        dialog.dismiss();
        assertFalse(alert.isShowing());

        dialog.show("Title", "Message", new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"});
        // A three-button show creates no new AlertDialog, so the latest one is still the
        // two-button dialog.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void seActivityIndicatorShowsOnlyWhileTheHomeScreenIsResumed() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityIndicator indicator = TestSupport.jsInterface(controller.get(), ActivityIndicator.JS_INTERFACE_NAME);

        indicator.show();
        assertTrue(indicator.isShowing());
        indicator.hide();
        assertFalse(indicator.isShowing());

        // Once the activity is paused, show leaves the indicator hidden.
        controller.pause();
        indicator.show();
        assertFalse(indicator.isShowing());
    }

    @Test
    public void seAppiraterPromptsAfterTheSetNumberOfPageLoads() {
        HomeActivity activity = TestSupport.home();
        WebView webView = TestSupport.webView(activity);
        Appirater appirater = TestSupport.jsInterface(activity, Appirater.JS_INTERFACE_NAME);
        // Two starts and zero days mean that the second counted page load should bring up the
        // prompt.
        appirater.setNumberOfStartsBeforePrompt(2);
        appirater.setNumberOfDaysBeforePrompt(0);

        finishLoading(webView);
        finishLoading(webView);
        // These two loads come before setMarketApplicationId and do not count, since two more
        // loads are still needed after it.
        assertNull("no prompt before setMarketApplicationId", ShadowDialog.getLatestDialog());

        appirater.setMarketApplicationId("com.ixlazo.a3049");
        finishLoading(webView);
        assertNull(ShadowDialog.getLatestDialog());
        finishLoading(webView);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The title is the Appirater stub's "Rate " followed by the application label.
        assertEquals("Rate ixlazo", shadowOf(prompt).getTitle().toString());
    }

    private static void finishLoading(WebView webView) {
        // Calls onPageFinished on the WebViewClient that the activity installed, in place of a
        // real page load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }
}
