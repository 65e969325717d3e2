/*
 * A progress dialog with no title that cannot be cancelled, which a web page can show and hide
 * through the JavaScript bridge. Both calls move onto the owner activity's UI thread before
 * calling the Dialog versions.
 */
package com.ixlazo.javascript;

import android.app.Activity;
import android.view.Window;
import android.webkit.JavascriptInterface;

import com.ixlazo.a3049.R;
import com.ixlazo.a3049.IxlazoApp;

public class ActivityIndicator extends android.app.Dialog {

    public static final String JS_INTERFACE_NAME = "seActivityIndicator";

    public ActivityIndicator(Activity context){
        super(context);
        this.setOwnerActivity(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawableResource(R.drawable.progress_bar_bg);
        this.setContentView(R.layout.progress);
        // Back does not close it, so it stays until hide() is called.
        this.setCancelable(false);
    }

    @Override
    @JavascriptInterface
    public void hide() {
        // called on the page's bridge thread too: the dialog is shown and hidden on the UI thread
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches Dialog.hide; a plain hide() would call this
                // override again and post runnables without end.
                ActivityIndicator.super.hide();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void show() {
        // When IxlazoApp reports no visible activity, nothing is shown; the check runs on the
        // calling thread, before the hop to the UI thread.
        if (IxlazoApp.isActivityVisible()) {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityIndicator.super.show();
                }
            });
        }
    }
}
