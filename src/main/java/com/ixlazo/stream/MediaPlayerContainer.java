/*
 * Plays a URL with Android's MediaPlayer, driven by its asynchronous prepare and by audio focus
 * changes. play runs the base class's play, builds a fresh player with all listeners and the data
 * source, then calls prepareAsync; onPrepared starts it at full volume and enters the foreground.
 * Server death and stream completion rebuild and re-prepare the player with state 2, while other
 * errors stop with state 4. Focus loss stops with state 5, transient loss only pauses, ducking
 * lowers volume to 0.3, and gain resumes or rebuilds.
 */
package com.ixlazo.stream;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.ixlazo.a3049.service.AudioPlayerService;

import java.io.IOException;

public class MediaPlayerContainer extends PlayerContainer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    private static final String TAG = MediaPlayerContainer.class.getName();

    private MediaPlayer mediaPlayer;

    public MediaPlayerContainer(AudioPlayerService service) {
        super(service);
    }
    @Override
    public boolean play(String url) {
        boolean playSuper = super.play(url);
        if (!playSuper) {
            return false;
        } else if (!initMediaPlayer(url)) {
            // the stream can't be set: give the audio focus back and report the failure
            audioManager.abandonAudioFocus(this);
            return false;
        } else {
            mediaPlayer.prepareAsync();
            return true;
        }
    }

    /**
     * Releases any previous player first and sets state 3, then sets the music stream and a
     * partial wake lock so the CPU keeps running with the screen off; it returns false and logs
     * when setDataSource throws.
     */
    private boolean initMediaPlayer(String url) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            service.setState(3);
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        try {
            mediaPlayer.setDataSource(service, Uri.parse(url));
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void stop() {
        stop(0);
    }

    @Override
    public void stop(int state) {
        service.setState(state);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            // Nulling the field is what tells the focus-gain handler that it must rebuild the
            // player instead of resuming it.
            mediaPlayer = null;
        }
        // Every state except 5 gives up audio focus and the foreground; state 5 keeps both so a
        // later focus gain can restart playback.
        if (state != 5) {
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs after prepareAsync and is also called directly by the focus-gain handler to resume
        // a paused player; the volume of 1 undoes ducking at 0.3.
        mediaPlayer.start();
        mediaPlayer.setVolume(1, 1);
        service.startForeground();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Error while streaming " + url + " (what[" + what + "], extra[" + extra + "])");

        if (service.getState() == 2) {
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
        }
        // reset clears the error state before the player is either rebuilt or released below.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED - try to play stream again");

                initMediaPlayer(url);
                mediaPlayer.prepareAsync();
                service.setState(2);
                break;
            default:
                stop(4);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // State 2 is the value each reconnect here and in onError sets, so unless something else
        // changed it, a completion after a reconnect stops playback, while any other completion
        // reopens the stream.
        if (service.getState() == 2) {
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
            stop();
        } else {
            Log.i(TAG, "Stream " + url + "completed - try to play stream again");
            initMediaPlayer(url);
            mediaPlayer.prepareAsync();
            service.setState(2);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "Received info for stream " + url + " (what[" + what + "], extra[" + extra + "])");
        // Returning false leaves the info unhandled; it is only logged.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                if (mediaPlayer == null) {
                    initMediaPlayer(url);
                    mediaPlayer.prepareAsync();
                } else if (!mediaPlayer.isPlaying()) {
                    onPrepared(mediaPlayer);
                } else {
                    // A player that is still playing was only ducked, so full volume is restored.
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                stop(5);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                service.setState(5);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

}
