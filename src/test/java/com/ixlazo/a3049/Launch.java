/*
 * Resolves the app's launcher activity through the package manager, as the system would, and
 * drives it to resumed under Robolectric. It then prints the application class, the activity, the
 * WebView's last loaded URL and the named JavaScript interfaces it found. Nothing is asserted: it
 * only reports.
 */
package com.ixlazo.a3049;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: run it with
 * {@code mvn -q test -Dtest=Launch}. Prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The package is set on the intent, so only this app's launcher entry can match. Without
        // one, launcher is null and the next line throws.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);

        // Going through create, start and resume follows the system's launch order, so whatever
        // the activity does in those callbacks has run before its views are read.
        Activity activity = Robolectric.buildActivity(activityClass, main).create().start().resume().get();
        WebView webView = activity.findViewById(R.id.web_view);

        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Launcher activity: " + activityClass.getName());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[]{"seDevice", "seDialog", "seActivityIndicator", "seAppirater",
                "seAdvertisement", "seAudioPlayer", "seFacebookConnect"}) {
            // Names with no registered interface are skipped rather than printed as null.
            Object jsInterface = shadowOf(webView).getJavascriptInterface(name);
            if (jsInterface != null) {
                System.out.println("JavaScript interface: " + name + " -> " + jsInterface.getClass().getName());
            }
        }
    }
}
