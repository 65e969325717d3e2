/*
 * A bound service that owns one stream player at a time and publishes its state. play stops any
 * current player. It picks AACPlayerContainer when the aacEnabled config entry reads true (any
 * case), otherwise MediaPlayerContainer. It then moves to preparing, or to error if the player
 * rejects the URL. Every state change is stored and posted as an AudioStateChangedEvent through a
 * MainThreadBus over the shared bus. startForeground marks the state as playing and pins an
 * ongoing notification.
 */
package com.ixlazo.a3049.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixlazo.a3049.IxlazoApp;
import com.ixlazo.a3049.R;
import com.ixlazo.a3049.event.AudioStateChangedEvent;
import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.MainThreadBus;
import com.ixlazo.stream.AACPlayerContainer;
import com.ixlazo.stream.MediaPlayerContainer;
import com.ixlazo.stream.PlayerContainer;
import com.squareup.otto.Bus;

/**
 * Plays an audio stream with the player that the configuration enables.
 * States: 0 stopped, 1 playing, 2 preparing, 3 idle, 4 error, 5 audio focus lost.
 */
public class AudioPlayerService extends Service {

    private static final int NOTIFICATION_ID = 3049;

    private final IBinder binder = new LocalBinder();
    private final Bus bus = new MainThreadBus(BusProvider.getInstance());

    private PlayerContainer player;
    /**
     * The state starts at 3 (idle) until the first play.
     */
    private int state = 3;

    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.onDestroy();
        }
        super.onDestroy();
    }

    public void play(String url) {
        stop();
        // Boolean.valueOf gives false for a missing entry, so MediaPlayerContainer is the default.
        if (Boolean.valueOf(IxlazoApp.config.getProperty("aacEnabled"))) {
            player = new AACPlayerContainer(this);
        } else {
            player = new MediaPlayerContainer(this);
        }
        // Preparing is posted before play is called, so a failure arrives after it as 2 then 4.
        setState(2);
        if (!player.play(url)) {
            setState(4);
        }
    }

    /**
     * stop itself posts no state change, and calling it with no player does nothing.
     */
    public void stop() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        bus.post(new AudioStateChangedEvent(state));
    }

    @SuppressWarnings("deprecation")
    public void startForeground() {
        setState(1);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.audio_playing))
                .setOngoing(true)
                .getNotification();
        startForeground(NOTIFICATION_ID, notification);
    }
}
