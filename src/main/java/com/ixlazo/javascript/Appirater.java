/*
 * Bridge that lets JavaScript configure a rating-prompt library. A page call to
 * setMarketApplicationId turns on launch reporting in appLaunched. The day and launch thresholds
 * are written to a preferences file named after the package with an ".appirater" suffix.
 */
package com.ixlazo.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public class Appirater {

    public static final String JS_INTERFACE_NAME = "seAppirater";

    private final Context mContext;
    private final SharedPreferences prefs;
    private boolean enabled = false;

    public Appirater(Context context) {
        mContext = context;
        // Mode 0 is MODE_PRIVATE.
        prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".appirater", 0);
    }

    public void appLaunched() {
        // Does nothing until setMarketApplicationId has run on this instance; enabled is not
        // persisted, so each new instance starts disabled.
        if (enabled) {
            com.sbstrm.appirater.Appirater.appLaunched(mContext);
        }
    }

    @JavascriptInterface
    public void setMarketApplicationId(String id) {
        // The ID itself isn't used; the call only enables the rating prompt.
        enabled = true;
    }

    @JavascriptInterface
    public void setNumberOfDaysBeforePrompt(int number) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("days_until_prompt", number);
        // commit() writes synchronously before the JavaScript call returns.
        editor.commit();
    }

    @JavascriptInterface
    public void setNumberOfStartsBeforePrompt(int number) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("launches_until_prompt", number);
        editor.commit();
    }

    @JavascriptInterface
    public void startEvent() {
        // Launches are counted in appLaunched().
    }

    @JavascriptInterface
    public void significantEvent() {
        // Forwarded whether or not the prompt has been enabled.
        com.sbstrm.appirater.Appirater.significantEvent(mContext);
    }
}
