/*
 * Base for audio players run by an AudioPlayerService. play stores the URL and requests music
 * audio focus, which registers the container as the focus listener. Subclasses supply stopping,
 * teardown and focus-change handling.
 */
package com.ixlazo.stream;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.ixlazo.a3049.service.AudioPlayerService;

public abstract class PlayerContainer implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = PlayerContainer.class.getName();

    protected final AudioPlayerService service;
    protected final AudioManager audioManager;
    protected String url;

    public PlayerContainer(AudioPlayerService service) {
        this.service = service;
        // The audio manager is fetched once from the service and reused for every focus request.
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean play(String url) {
        // The URL is stored before the focus request, so it stays set even when focus is refused.
        this.url = url;
        // request audio focus for playback, this registers this container as the focus listener
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        boolean success = true;
        // Any result other than granted, including a delayed grant, counts as failure and makes
        // play return false.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "Could not get audio focus: " + result);
            success = false;
        }
        return success;
    }

    public abstract void stop();

    public abstract void stop(int state);

    public abstract void onDestroy();

}
