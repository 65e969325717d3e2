/*
 * Hosts the bundled web app in a WebView and gives its JavaScript a set of native bridge objects.
 * onCreate finds the audio-player and Facebook fragments by tag, or adds them on first creation.
 * It then registers them with the other bridges and loads INDEX_URL. Other components can make the
 * WebView load any URL, including javascript: callbacks, by posting a WebViewLoadEvent on the
 * shared Otto bus. updateInProgress links onUpdateStart to the page-finished callback, so the
 * activity indicator returns after a pause until the reload completes.
 */
package com.ixlazo.a3049;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.WebViewLoadEvent;
import com.ixlazo.fragment.FacebookSessionFragment;
import com.ixlazo.javascript.ActivityIndicator;
import com.ixlazo.javascript.Advertisement;
import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.Appirater;
import com.ixlazo.javascript.Dialog;
import com.ixlazo.javascript.JavascriptAudioPlayer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Home screen: a WebView showing the bundled web app with the native JavaScript interfaces.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class HomeActivity extends FragmentActivity {

    // This content URI is served by LocalContentProvider from the assets/www folder.
    public static final String INDEX_URL = "content://com.ixlazo.a3049.provider/assets/www/index.html";

    private final Bus bus = BusProvider.getInstance();

    private WebView webView;
    private ActivityIndicator activityIndicator;
    private Appirater appirater;
    private boolean updateInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        FragmentManager fm = getSupportFragmentManager();
        JavascriptAudioPlayer audioPlayer =
                (JavascriptAudioPlayer) fm.findFragmentByTag(JavascriptAudioPlayer.JS_INTERFACE_NAME);
        FacebookSessionFragment facebook =
                (FacebookSessionFragment) fm.findFragmentByTag(FacebookSessionFragment.JS_INTERFACE_NAME);
        // Fragments added through the manager are restored by tag after the activity is recreated,
        // so this branch adds both only on first creation; each tag is also the JavaScript
        // interface name.
        if (audioPlayer == null) {
            audioPlayer = new JavascriptAudioPlayer();
            facebook = new FacebookSessionFragment();
            fm.beginTransaction()
                    .add(audioPlayer, JavascriptAudioPlayer.JS_INTERFACE_NAME)
                    .add(facebook, FacebookSessionFragment.JS_INTERFACE_NAME)
                    .commit();
        }

        activityIndicator = new ActivityIndicator(this);
        appirater = new Appirater(this);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // onPageFinished runs after every finished load, not just the first, so the reload after
        // an update clears the flag and hides the indicator.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateInProgress = false;
                activityIndicator.hide();
                appirater.appLaunched();
            }
        });
        // A JavaScript interface becomes visible to pages loaded after it is added, so every
        // bridge is added before loadUrl for index.html to see them.
        webView.addJavascriptInterface(new AndroidDevice(this), AndroidDevice.JS_INTERFACE_NAME);
        webView.addJavascriptInterface(new Dialog(this), Dialog.JS_INTERFACE_NAME);
        webView.addJavascriptInterface(activityIndicator, ActivityIndicator.JS_INTERFACE_NAME);
        webView.addJavascriptInterface(appirater, Appirater.JS_INTERFACE_NAME);
        webView.addJavascriptInterface(new Advertisement(this), Advertisement.JS_INTERFACE_NAME);
        webView.addJavascriptInterface(audioPlayer, JavascriptAudioPlayer.JS_INTERFACE_NAME);
        webView.addJavascriptInterface(facebook, FacebookSessionFragment.JS_INTERFACE_NAME);
        webView.loadUrl(INDEX_URL);

        // Registration comes last, once webView is assigned, because onWebViewLoad dereferences
        // it.
        bus.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IxlazoApp.activityResumed();
        // If an update began and no page has finished loading since, the indicator is shown again
        // on return, for example after onUpdateStart, then pause, then resume.
        if (updateInProgress) {
            activityIndicator.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IxlazoApp.activityPaused();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps bus events from reaching the activity while it is being torn
        // down.
        bus.unregister(this);
        activityIndicator.dismiss();
        super.onDestroy();
    }

    @Subscribe
    public void onWebViewLoad(WebViewLoadEvent event) {
        // The shared Bus is built with Otto's default main-thread enforcement, so this runs on the
        // main thread, where WebView calls must happen.
        webView.loadUrl(event.getUrl());
    }

    /**
     * Called when an update starts installing: the activity indicator
     * is shown until the page has finished loading again.
     */
    public void onUpdateStart() {
        // The flag is set before the indicator is shown so that a pause and resume before the next
        // onPageFinished shows it again.
        updateInProgress = true;
        activityIndicator.show();
    }
}
