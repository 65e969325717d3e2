/*
 * Bridges a web page's JavaScript to the Facebook SDK session: the page calls init with an app id,
 * then asks to open the session with read or publish permissions, queries it or closes it. Each
 * open request stores the name of a JavaScript function, and results go back as a posted
 * WebViewLoadEvent that calls it, either at once when the session already holds the permissions or
 * later from the SDK status callback. Lifecycle methods keep this working: onStart and onStop
 * register the status callback, onActivityResult forwards login results to the session, and the
 * session and callback name are saved across recreation.
 */
package com.ixlazo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.common.base.Joiner;
import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.MainThreadBus;
import com.ixlazo.a3049.event.WebViewLoadEvent;
import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment handling the Facebook session for the web view JavaScript interface.
 */
public class FacebookSessionFragment extends Fragment implements Session.StatusCallback {

    public static final String TAG = FacebookSessionFragment.class.getName();

    private static final String JS_CALLBACK = "jsCallback";

    public static final String JS_INTERFACE_NAME = "seFacebookConnect";

    // Event bus posting on the main thread.
    private final Bus bus = new MainThreadBus(BusProvider.getInstance());

    /**
     * Name of the JavaScript function that gets the access token when a pending open or permission
     * request succeeds; it is saved in the instance state so a login that recreates the activity
     * can still answer the page.
     */
    private String jsCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session session = Session.getActiveSession();

        // A session is only built once an application id is known; otherwise the page must call
        // init first.
        if (session == null && !TextUtils.isEmpty(Settings.getApplicationId())) {
            if (savedInstanceState != null) {
                // Restores a session saved by onSaveInstanceState so a login in progress survives
                // recreation; with nothing saved, initSession creates a new one.
                session = Session.restoreSession(getActivity(), null, this, savedInstanceState);
            }

            initSession(session);
        }

        if (savedInstanceState != null) {
            jsCallback = savedInstanceState.getString(JS_CALLBACK);
        }
    }

    @SuppressWarnings("deprecation")
	private Session initSession(Session session) {
        if (session == null) {
            session = new Session(getActivity());
        }
        Session.setActiveSession(session);

        // CREATED_TOKEN_LOADED means a cached token was found, so the session is reopened without
        // showing a login screen.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(this).setCallback(this));
        }

        return session;
    }

    @Override
    public void onStart() {
        super.onStart();
        Session session = Session.getActiveSession();
        if (session != null) {
            // Status changes reach call only while the fragment is started; onStop removes the
            // same callback.
            session.addCallback(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();

        if (session == null) {
            Crashlytics.log(Log.ERROR, TAG, "Facebook active session is null with requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        } else {
            // Login and permission dialogs return here, and the session needs the result to finish
            // opening and then fire call.
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
        outState.putString(JS_CALLBACK, jsCallback);
    }

    @JavascriptInterface
    public void init(String appId) {
    	// An empty id is ignored, leaving any existing session and application id unchanged.
    	if (!TextUtils.isEmpty(appId)) {
    		Settings.setApplicationId(appId);
    		initSession(Session.getActiveSession());
    	}
    }

    @SuppressWarnings("deprecation")
	@JavascriptInterface
    public void openForRead(String permissions, String jsCallback) {
        this.jsCallback = jsCallback;

        // Permissions arrive comma-separated, so "email,user_likes" gives two entries.
        List<String> permissionsList = Arrays.asList(permissions.split(","));

        Session session = Session.getActiveSession();

        if (session == null) {
            // no application id yet: the page has not called init
            return;
        }

        // A session neither open nor closed is opened with the permissions; an open one answers at
        // once or asks only for what is missing; a closed one is replaced through
        // openActiveSession.
        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this).setCallback(this);
            openRequest.setPermissions(permissionsList);
            session.openForRead(openRequest);
        } else if (session.isOpened()) {
            if (areAllPremissionsGranted(session, permissionsList)) {
                // No state change follows when every permission is already granted, so the token
                // is sent to the page here.
                bus.post(WebViewLoadEvent.asJsFunction(this.jsCallback, session.getAccessToken()));
            } else {
                // The session is open but it does not have the required permissions
                // We will use the new API to request for additional permissions
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, permissionsList).setCallback(this);
                session.requestNewReadPermissions(newPermissionsRequest);
            }
        } else {
            Session.openActiveSession(getActivity(), this, true, permissionsList, this);
        }
    }

    @JavascriptInterface
    public void openForPublish(String permissions, String jsCallback) {
        this.jsCallback = jsCallback;

        List<String> permissionsList = Arrays.asList(permissions.split(","));

        Session session = Session.getActiveSession();

        if (session == null) {
            // no application id yet: the page has not called init
            return;
        }

        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this).setCallback(this);
            openRequest.setPermissions(permissionsList);
            session.openForPublish(openRequest);
        } else if (session.isOpened()) {
            if (areAllPremissionsGranted(session, permissionsList)) {
                bus.post(WebViewLoadEvent.asJsFunction(this.jsCallback, session.getAccessToken()));
            } else {
                // The session is open but it does not have the required permissions
                // We will use the new API to request for additional permissions
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, permissionsList).setCallback(this);
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        } else {
            // a closed session can't be opened again: a new one is opened for publishing
            Session.OpenRequest openRequest = new Session.OpenRequest(this).setCallback(this);
            openRequest.setPermissions(permissionsList);
            // initSession(null) builds a fresh session and makes it active before it is opened.
            initSession(null).openForPublish(openRequest);
        }
    }

    /**
     * Returns false at the first permission the session lacks; an empty list gives true.
     */
    private boolean areAllPremissionsGranted(Session session, List<String> permissionsList) {
        boolean result = true;
        for (String permission : permissionsList) {
            if (!session.isPermissionGranted(permission)) {
                result = false;
                break;
            }
        }
        return result;
    }

    @JavascriptInterface
    public void close(String jsCallback) {
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            // Clearing the token information means a later initSession will not find a cached
            // token to reopen.
            session.closeAndClearTokenInformation();
        }
    }

    @JavascriptInterface
    public void getActiveSession(String jsCallback) {
        Session session = Session.getActiveSession();

        // With no open session the callback is called with no arguments; otherwise it gets the
        // token and the granted permissions joined by commas, nulls skipped.
        if (session == null || !session.isOpened()) {
            bus.post(WebViewLoadEvent.asJsFunction(jsCallback));
        } else {
            String accessToken = session.getAccessToken();
            String premissions = Joiner.on(",").skipNulls().join(session.getPermissions());
            bus.post(WebViewLoadEvent.asJsFunction(jsCallback, accessToken, premissions));
        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // Runs on every session state change; while the session is open each change sends the
        // token to the last stored callback, so the page may receive it more than once.
        if (session.isOpened() && !TextUtils.isEmpty(jsCallback)) {
            bus.post(WebViewLoadEvent.asJsFunction(jsCallback, session.getAccessToken()));
        }
    }
}
