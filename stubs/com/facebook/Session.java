/*
 * Stand-in for the Facebook SDK's session (a sign-in service), which is not served here:
 * opening opens the session at once with the requested permissions and an access token
 * made on this device; closing closes it and clears them.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

    private static final String SAVED_STATE = "com.facebook.Session.state";
    private static final String SAVED_TOKEN = "com.facebook.Session.token";
    private static final String SAVED_PERMISSIONS = "com.facebook.Session.permissions";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private final ArrayList<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
                                            List<String> permissions, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        // Unlike the Facebook SDK, where opening goes through a login flow and passes through
        // OPENING, this stub opens synchronously, so callbacks see OPENED during this call.
        session.open(permissions, callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null) {
            bundle.putString(SAVED_STATE, session.state.name());
            bundle.putString(SAVED_TOKEN, session.accessToken);
            bundle.putStringArrayList(SAVED_PERMISSIONS, session.permissions);
        }
    }

    public static Session restoreSession(Context context, Object tokenCachingStrategy,
                                         StatusCallback callback, Bundle bundle) {
        String state = bundle.getString(SAVED_STATE);
        if (state == null) {
            return null;
        }
        Session session = new Session(context);
        session.state = SessionState.valueOf(state);
        session.accessToken = bundle.getString(SAVED_TOKEN);
        session.permissions.addAll(bundle.getStringArrayList(SAVED_PERMISSIONS));
        session.addCallback(callback);
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public boolean isPermissionGranted(String permission) {
        return permissions.contains(permission);
    }

    public void openForRead(OpenRequest request) {
        open(request.permissions, request.callback);
    }

    public void openForPublish(OpenRequest request) {
        open(request.permissions, request.callback);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        // The stub grants every requested permission at once, whereas the SDK first asks the user.
        grant(request.permissions, request.callback, SessionState.OPENED_TOKEN_UPDATED);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request.permissions, request.callback, SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        setState(SessionState.CLOSED);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // No login screen is started by this stand-in, so no result belongs to it.
        return false;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void open(List<String> requested, StatusCallback callback) {
        // The token is a random UUID with its dashes removed, made on the device rather than
        // issued by Facebook.
        accessToken = UUID.randomUUID().toString().replace("-", "");
        grant(requested, callback, SessionState.OPENED);
    }

    private void grant(List<String> requested, StatusCallback callback, SessionState newState) {
        for (String permission : requested) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        addCallback(callback);
        setState(newState);
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, state, null);
        }
    }

    public static final class OpenRequest {

        private List<String> permissions = Collections.emptyList();
        private StatusCallback callback;

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static final class NewPermissionsRequest {

        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
