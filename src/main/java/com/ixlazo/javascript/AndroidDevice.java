/*
 * Object handed to a WebView's JavaScript under JS_INTERFACE_NAME. It gives the page app
 * configuration, a device ID, locale and date/time format info, and page-view tracking. The
 * constructor copies selected app properties into a JSON object once, and getConfig returns that
 * snapshot as text. getSysInfo returns nothing; it posts its result to the bus as a call to the
 * named JavaScript function. The device ID is computed once and cached in a static field shared by
 * all instances. When the system Android ID is missing or equals one specific value, a generated
 * ID is stored in a file in the app's private files directory and reused.
 */
package com.ixlazo.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.ixlazo.a3049.IxlazoApp;
import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.MainThreadBus;
import com.ixlazo.a3049.event.WebViewLoadEvent;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidDevice {

    public static final String JS_INTERFACE_NAME = "seDevice";

    private static final String TAG = AndroidDevice.class.getName();
    private static final String DEVICE_ID = "DEVICEID";

    private final Context context;
    private final JsonObject config;

    private final Bus bus = new MainThreadBus(BusProvider.getInstance());

    public AndroidDevice(Context context) {
        this.context = context;

        config = new JsonObject();

        config.addProperty("ixlazoApi", IxlazoApp.config.getProperty("ixlazoApi"));
        config.addProperty("networkId", IxlazoApp.config.getProperty("networkId"));
        // Boolean.valueOf yields false for a missing property, so absent flags appear as false in
        // the JSON.
        config.addProperty("debug", Boolean.valueOf(IxlazoApp.config.getProperty("debug")));
        config.addProperty("loadLocalResources", Boolean.valueOf(IxlazoApp.config.getProperty("loadLocalResources")));
        config.addProperty("loadLocalStylesheet", Boolean.valueOf(IxlazoApp.config.getProperty("loadLocalStylesheet")));
        config.addProperty("designMode", Boolean.valueOf(IxlazoApp.config.getProperty("designMode")));
        config.addProperty("mobilizer", Boolean.valueOf(IxlazoApp.config.getProperty("mobilizer")));
    }

    @JavascriptInterface
    public String getConfigurationPath() {
        // Falls back to the bundled configuration URI when nothing was saved under
        // "configuration_path".
        SharedPreferences prefs = context.getSharedPreferences("config.properties", Context.MODE_PRIVATE);
        return prefs.getString("configuration_path",
                "content://com.ixlazo.a3049.provider/assets/www/resources/configuration.json");
    }

    @JavascriptInterface
    public String getConfig() {
        return config.toString();
    }

    /**
     * Static, so the ID is computed at most once per process, not per instance, unless computing
     * it throws.
     */
    private static String sID = null;

    @JavascriptInterface
    public String getDeviceId() {
        if (sID == null) {
            sID = getAndroidDeviceId();
        }

        return sID;
    }

    @JavascriptInterface
    public void onPageChange() {
        FlurryAgent.onPageView();
    }

    @JavascriptInterface
    public void getSysInfo(String jsCallback) {
        Locale locale = Locale.getDefault();
        // For example, locale en_US gives "U.S.", while en_GB or fr_FR gives "Metric".
        String measurementSystem = getMeasurementSystem(locale);
        JSONObject info = new JSONObject();
        try {
            info.put("locale", locale.toString());
            info.put("measurementSystem", measurementSystem);
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            String datePattern = getDateFormatPattern(dateFormat);
            // The pattern key is omitted when the platform format is not a SimpleDateFormat.
            if(datePattern != null) {
                info.put("dateFormat", datePattern);
            }
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            String timePattern = getDateFormatPattern(timeFormat);
            if (timePattern != null) {
                info.put("timeFormat", timePattern);
            }
            info.put("isPositionFixedSupported", true);
            // The result reaches the page only through this posted call to jsCallback with info as
            // its argument; if a JSONException occurs, it is only logged and no callback runs.
            bus.post(WebViewLoadEvent.asJsFunction(jsCallback, info));

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private String getDateFormatPattern(DateFormat dateFormat) {
        String datePattern = null;
        if(dateFormat instanceof SimpleDateFormat) {
            SimpleDateFormat sDateFormat = (SimpleDateFormat) dateFormat;
            datePattern = sDateFormat.toPattern();
        }
        return datePattern;
    }

    private String getMeasurementSystem(Locale locale) {
        String measurementSystem = "Metric";
        // Only the country code decides, compared case-insensitively; the language is ignored.
        if ("US".equalsIgnoreCase(locale.getCountry())) {
            measurementSystem = "U.S.";
        }
        return measurementSystem;
    }


    /**
     * Returns the system Android ID. If it's missing or the known broken value, an ID is generated
     * instead and saved into app's private dir.
     * <p/>
     * The generated ID might vary when app's data is cleaned or being uninstalled.
     *
     * @return Android Device ID.
     */
    private String getAndroidDeviceId() {
        Log.d(TAG, "getAndroidDeviceId");

        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            if (id == null || "9774d56d682e549c".equals(id)) {
                File installation = new File(context.getFilesDir(), DEVICE_ID);
                if (installation.exists()) {
                    id = readDeviceIdFile(installation);
                } else {
                    // The generated ID is a random UUID with every '-' replaced by one random
                    // digit 0–8 (nextInt(9) never gives 9), cut to 16 characters; for example,
                    // "1b4e28ba-2fa1-11d2-..." with digit 3 becomes "1b4e28ba32fa1311".
                    id = UUID.randomUUID().toString();

                    Random random = new SecureRandom();
                    int nd = random.nextInt(9);
                    id = id.replace('-', String.valueOf(nd).charAt(0)).substring(0, 16);

                    writeDeviceIdFile(installation, id);
                }
            }
        } catch (Exception e) {
            // Wrapped as unchecked, so getDeviceId leaves sID null and the next call tries again.
            throw new RuntimeException(e);
        }

        return id;
    }

    private static String readDeviceIdFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file and decodes it with the platform default charset, matching how
        // writeDeviceIdFile encoded it.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeDeviceIdFile(File file, String id) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(id.getBytes());
        out.close();
    }
}
