/*
 * Tests the audio bridge against a real AudioPlayerService bound through Robolectric, with the
 * MediaPlayer shadow standing behind STREAM. Setup creates the service and builds HomeActivity. It
 * registers "st" as the stream-state callback and then clears the posted URLs, so each test reads
 * only its own posts. The tests check the order of ok, err and state callback URLs, the service's
 * foreground notification and how playback follows audio focus. They also check the service's
 * numeric state after a stop or a failure. The last test plays a file and an HTTP stream through
 * the AAC path.
 */
package com.ixlazo.javascript;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.google.common.io.Files;
import com.ixlazo.a3049.HomeActivity;
import com.ixlazo.a3049.IxlazoApp;
import com.ixlazo.a3049.TestSupport;
import com.ixlazo.a3049.service.AudioPlayerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private static final String STREAM = "http://radio.example.org/stream";
    /**
     * The URL posted to the "st" state callback that setup registers when playback starts.
     */
    private static final String PLAYING = "javascript:st(\"STATE_PLAYING\")";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.Posted posted = new TestSupport.Posted();
    private final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class);
    private AudioPlayerService service;
    private JavascriptAudioPlayer player;

    @Before
    public void bindAudioPlayerService() {
        // The service is built directly and its binder is handed to the shadow application, so a
        // bind to AudioPlayerService from the activity reaches this very instance and the tests
        // can read its state and foreground flags.
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        // MediaInfo(1000, 0) gives STREAM a 1000 ms duration and no preparation delay in the
        // shadow player, which is why advancing the clock one second later ends the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(STREAM)), new MediaInfo(1000, 0));
        player = TestSupport.jsInterface(home.setup().get(), JavascriptAudioPlayer.JS_INTERFACE_NAME);
        player.registerStreamStateCallback("st");
        // Dropping whatever setup posted keeps the index-based list checks in the tests starting
        // from the test's own calls.
        posted.urls.clear();
    }

    @After
    public void closeHome() {
        home.pause().stop().destroy();
    }

    @Test
    public void playsAndStopsAStreamWithMediaPlayer() {
        player.setStreamUrl(STREAM, "ok", "err");
        assertEquals("javascript:ok()", posted.last());
        player.play("ok", "err");
        posted.last();
        // play answers ok before the state callback reports IDLE and then PLAYING, and
        // setStreamUrl's own ok comes first of all.
        assertEquals(Arrays.asList("javascript:ok()", "javascript:ok()", "javascript:st(\"STATE_IDLE\")", PLAYING), posted.urls);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        player.getStreamState("s", STREAM);
        assertEquals("javascript:s(\"STATE_PLAYING\")", posted.last());
        player.getStreamMetadata("m", STREAM);
        assertEquals("javascript:m({})", posted.last());
        // A URL other than the current stream gets the same empty metadata object.
        player.getStreamMetadata("m", "http://other.example.org/");
        assertEquals("javascript:m({})", posted.last());
        assertEquals(6, posted.urls.size());

        player.stop("ok", "err");
        assertEquals(Arrays.asList("javascript:st(\"STATE_STOPPED\")", "javascript:ok()"), posted.urls.subList(6, 8));
        // Stopping takes the service out of foreground mode again.
        assertTrue(shadowOf(service).isForegroundStopped());

        // a stream that ends is prepared again
        player.play("ok", "err");
        posted.last();
        // Advancing by the stream's full 1000 ms duration lets the shadow player reach its end,
        // after which the state callback reports IDLE following PLAYING.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        posted.last();
        assertEquals(Arrays.asList(PLAYING, "javascript:st(\"STATE_IDLE\")"), posted.urls.subList(10, 12));
    }

    @Test
    public void refusesPlayWithoutStreamAndFollowsAudioFocus() {
        player.play("ok", "err");
        // Without a stream URL, play answers the error callback.
        assertEquals("javascript:err()", posted.last());

        player.setStreamUrl(STREAM, "ok", "err");
        player.play("ok", "err");
        assertEquals(PLAYING, posted.last());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Losing focus moves the service to state 5. Regaining focus posts PLAYING again through
        // the state callback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(5, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PLAYING, posted.last());

        // With the state callback unregistered, stop still answers ok and leaves state 0. No
        // STOPPED URL is posted, so the PLAYING posted earlier stays just before the ok.
        player.unregisterStreamStateCallback();
        player.stop("ok", "err");
        assertEquals(0, service.getState());
        assertEquals("javascript:ok()", posted.last());
        assertEquals(PLAYING, posted.urls.get(posted.urls.size() - 2));

        // This host has no media info registered with the shadow player, unlike STREAM, and
        // playing it leaves the service in state 4, the same state the failed AAC connection ends
        // in.
        player.setStreamUrl("http://bad.example.org/", "ok", "err");
        player.play("ok", "err");
        TestSupport.idle();
        assertEquals(4, service.getState());
    }

    @Test
    public void aacPlayerReadsFilesAndHttpStreams() throws Exception {
        IxlazoApp.config.setProperty("aacEnabled", "true");
        // The AACPlayer stub only reads the bytes until the end of the stream and never decodes
        // them, so 100000 zero bytes are enough content for both the file and the served copy.
        byte[] audio = new byte[100000];
        File file = new File(app.getFilesDir(), "stream.aac");
        Files.write(audio, file);
        HttpServer server = TestSupport.serve(200, audio, "/stream.aac");
        for (String url : new String[]{file.getAbsolutePath(), TestSupport.url(server, "/stream.aac")}) {
            posted.urls.clear();
            player.setStreamUrl(url, "ok", "err");
            player.play("ok", "err");
            // The same audio is played first as a local file path and then over HTTP. The stub
            // posts playerStopped when it reaches the end of the stream, so each round waits until
            // PLAYING has been posted and foreground mode has ended.
            TestSupport.waitFor(() -> posted.urls.contains(PLAYING) && shadowOf(service).isForegroundStopped());
        }
        server.stop(0);

        // Connecting to port 1 on localhost fails, and the failure must show up as a STATE_ERROR
        // post and service state 4.
        player.setStreamUrl("http://localhost:1/stream.aac", "ok", "err");
        player.play("ok", "err");
        TestSupport.waitFor(() -> posted.urls.contains("javascript:st(\"STATE_ERROR\")"));
        assertEquals(4, service.getState());
    }
}
