/*
 * Audio player fragment exposed to JavaScript. It wraps the inherited playback methods and reports
 * results by posting JavaScript function calls to the bus instead of returning values. While
 * resumed it is registered on the bus and forwards player state changes and stream title updates
 * to callbacks the page registered; between onPause and onResume those events are missed. Numeric
 * states are translated to names through stateNames, with STATE_UNKNOWN for unmapped codes. The
 * metadata object is kept across events, so getStreamMetadata returns the last title seen.
 */
package com.ixlazo.javascript;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import com.ixlazo.a3049.event.AudioMetadataChangedEvent;
import com.ixlazo.a3049.event.AudioStateChangedEvent;
import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.MainThreadBus;
import com.ixlazo.a3049.event.WebViewLoadEvent;
import com.ixlazo.fragment.AudioPlayerFragment;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptAudioPlayer extends AudioPlayerFragment {

    public static final String JS_INTERFACE_NAME = "seAudioPlayer";
    public static final String STATE_UNKNOWN = "STATE_UNKNOWN";
    private static final SparseArray<String> stateNames = new SparseArray<String>();
    static {
        // Player state codes mapped to the names exposed to JavaScript
        stateNames.put(3, "STATE_IDLE");
        // Codes 2 and 3 both report STATE_IDLE; any other unmapped code, such as 7, reports
        // STATE_UNKNOWN.
        stateNames.put(2, "STATE_IDLE");
        stateNames.put(1, "STATE_PLAYING");
        stateNames.put(0, "STATE_STOPPED");
        stateNames.put(4, "STATE_ERROR");
    }

    /**
     * Holds the last non-empty stream title and is updated in place by onMetadataChange.
     */
    private final JSONObject metadata = new JSONObject();

    private final Bus bus = new MainThreadBus(BusProvider.getInstance());

    private String stateCallback;
    private String metadataCallback;

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregister in onPause, so the subscriber methods run only while the fragment
        // is resumed.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        bus.unregister(this);
    }

    @Subscribe
    public void onStateChange(AudioStateChangedEvent event) {
        // Forward state change through callback, if any.
        if (!TextUtils.isEmpty(stateCallback)) {
            // The event's numeric state is converted to its name before being sent to the page.
            String stateName = stateNames.get(event.getState(), STATE_UNKNOWN);
            bus.post(WebViewLoadEvent.asJsFunction(stateCallback, stateName));
        }
    }

    @Subscribe
    public void onMetadataChange(AudioMetadataChangedEvent event) {
        // Forward metadata change through callback, if any.
        if (!TextUtils.isEmpty(metadataCallback) && (event.getMetadata() != null)) {
            // Only the StreamTitle entry is used; an empty title is skipped, so the previously
            // stored title stays.
            String title = event.getMetadata().getString("StreamTitle");

            if (!TextUtils.isEmpty(title)) {
                try {
                    metadata.put("StreamTitle", title);
                    bus.post(WebViewLoadEvent.asJsFunction(metadataCallback, metadata));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    @JavascriptInterface
    public void setStreamUrl(String url, String success, String error) {
        // The success callback is posted right after the URL is set.
        setStreamUrl(url);

        bus.post(WebViewLoadEvent.asJsFunction(success));
    }

    @JavascriptInterface
    public void play(String success, String error) {
        boolean started = startPlayback();
        // The boolean from startPlayback chooses whether success or error runs.
        bus.post(WebViewLoadEvent.asJsFunction(started ? success : error));
    }

    @JavascriptInterface
    public void stop(String success, String error) {
        stopPlayback();
        bus.post(WebViewLoadEvent.asJsFunction(success));
    }

    @JavascriptInterface
    public void getStreamState(String success, String url) {
        int state = getStreamState(url);
        String stateName = stateNames.get(state, STATE_UNKNOWN);
        bus.post(WebViewLoadEvent.asJsFunction(success, stateName));
    }

    @JavascriptInterface
    public void getStreamMetadata(String success, String url) {
        // Nothing is posted when url is not the active stream, so the page's callback never fires
        // in that case.
        if (isActive(url)) {
            bus.post(WebViewLoadEvent.asJsFunction(success, metadata));
        }
    }

    // Callbacks
    @JavascriptInterface
    public void registerStreamStateCallback(String callback) {
        stateCallback = callback;
    }

    @JavascriptInterface
    public void unregisterStreamStateCallback() {
        // With null, onStateChange skips forwarding, because TextUtils.isEmpty treats null as
        // empty.
        stateCallback = null;
    }

    @JavascriptInterface
    public void registerStreamMetadataCallback(String callback) {
        // Replaces any earlier metadata callback; an empty string stops forwarding the same way
        // null would.
        metadataCallback = callback;
    }

}
