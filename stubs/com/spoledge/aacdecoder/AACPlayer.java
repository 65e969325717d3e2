/*
 * Stand-in for the aacdecoder library's player (a native AAC decoder and the audio device),
 * which is not served here: it reads the stream to its end, or until stopped, without decoding
 * or sounding it, and reports to its callback as the player does.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AACPlayer {

    public static final int DEFAULT_EXPECTED_KBITSEC_RATE = 64;

    protected PlayerCallback playerCallback;
    protected volatile boolean stopped;
    private boolean metadataEnabled = true;

    public AACPlayer(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        this.metadataEnabled = metadataEnabled;
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    play(url, DEFAULT_EXPECTED_KBITSEC_RATE);
                } catch (Throwable t) {
                    if (playerCallback != null) {
                        playerCallback.playerException(t);
                    }
                }
            }
        }).start();
    }

    public void play(String url, int kbitrate) throws Exception {
        URLConnection cn = new URL(url).openConnection();
        prepareConnection(cn);
        cn.connect();
        processHeaders(cn);
        InputStream is = getInputStream(cn);
        try {
            play(is, kbitrate);
        } finally {
            is.close();
        }
    }

    public void play(InputStream is, int kbitrate) throws Exception {
        stopped = false;
        if (playerCallback != null) {
            playerCallback.playerStarted();
        }
        try {
            byte[] buffer = new byte[4096];
            while (!stopped && is.read(buffer) != -1) {
                // the samples would be decoded and played here
            }
        } finally {
            if (playerCallback != null) {
                playerCallback.playerStopped(0);
            }
        }
    }

    public void stop() {
        stopped = true;
    }

    protected void prepareConnection(URLConnection cn) {
        if (metadataEnabled) {
            cn.addRequestProperty("Icy-MetaData", "1");
        }
    }

    protected void processHeaders(URLConnection cn) {
        // Shoutcast metadata headers are read by the real player only.
    }

    protected InputStream getInputStream(URLConnection cn) throws IOException {
        return cn.getInputStream();
    }
}
