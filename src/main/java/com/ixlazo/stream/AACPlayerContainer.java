/*
 * Plays a URL through the AAC decoder player when the "aacEnabled" config property parses as true
 * and the base class's play succeeds, and receives that decoder's callbacks. Playback runs
 * asynchronously through playAsync; the start callback puts the service in the foreground, an
 * exception stops with state 4, and the stop callback gives up audio focus and foreground unless
 * the state is 5. Audio focus loss stops with state 5, and a later focus gain rebuilds the player
 * from the inherited url when none exists.
 */
package com.ixlazo.stream;

import android.media.AudioManager;

import com.ixlazo.a3049.IxlazoApp;
import com.ixlazo.a3049.service.AudioPlayerService;
import com.spoledge.aacdecoder.PlayerCallback;

public class AACPlayerContainer extends PlayerContainer implements PlayerCallback {

    private static final String TAG = AACPlayerContainer.class.getName();

    private AACPlayer aacPlayer;

    public AACPlayerContainer(AudioPlayerService service) {
        super(service);
    }

    @Override
    public boolean play(String url) {
        // Boolean.valueOf gives false for a missing property or any text other than "true" in any
        // case, so AAC playback stays off unless it is set explicitly.
        if (!Boolean.valueOf(IxlazoApp.config.getProperty("aacEnabled"))) {
            return false;
        } else {
            boolean playSuper = super.play(url);
            if (playSuper) {
                initAACPlayer(url);
                aacPlayer.playAsync(url);
                return true;
            } else {
                return false;
            }
        }
    }

    private void initAACPlayer(String url) {
        aacPlayer = new AACPlayer(this);
        aacPlayer.setMetadataEnabled(false);
    }

    @Override
    public void stop() {
        stop(0);
    }

    @Override
    public void stop(int state) {
        service.setState(state);

        // The null check lets stop run before any play or twice in a row; then it only sets the
        // state.
        if (aacPlayer != null) {
            aacPlayer.stop();
            aacPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public void playerStarted() {
        service.startForeground();
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int minSamples, int maxSamples) {
        }

    @Override
    public void playerException(Throwable t) {
        stop(4);
    }

    @Override
    public void playerMetadata(String key, String value) {
    }

    @Override
    public void playerStopped(int perf) {
        // State 5 is the value both focus-loss cases pass to stop, so a stop caused by focus loss
        // keeps the focus registration and foreground status that a later AUDIOFOCUS_GAIN needs to
        // resume.
        if (service.getState() != 5) {
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // The player is rebuilt only after it was released; a gain while a player still
                // exists does nothing.
                if (aacPlayer == null) {
                    initAACPlayer(url);
                    aacPlayer.playAsync(url);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release the player
                stop(5);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: stop playback and release the player,
                // it is recreated when focus is gained again
                stop(5);
                break;
        }
    }

}
