package com.ixlazo.stream;

import com.spoledge.aacdecoder.PlayerCallback;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Extending library class to play streams from URLs and from local files.
 */
public class AACPlayer extends com.spoledge.aacdecoder.AACPlayer {

    public AACPlayer(PlayerCallback playerCallback) {
        super(playerCallback);
    }

    /**
     * Plays a stream from a given URL String, or from a local file when the string has no scheme.
     * @param urlstr  the string representation of the stream URL.
     * @param kbitrate the guessed expected bit rate in kb/s (used for
     *                 buffer size setting)
     * @throws Exception when the stream could not be opened or played
     */
    @Override
    public void play( String urlstr, int kbitrate ) throws Exception {
        if (urlstr.indexOf(':') > 0) {
            URL url = new URL(urlstr);

            URLConnection cn = url.openConnection();
            prepareConnection(cn);
            cn.connect();

            InputStream is = null;
            try {
                processHeaders(cn);
                is = getInputStream(cn);
                play(is, kbitrate);
            }
            finally {
                try { is.close(); } catch (Throwable t) {}
                if (cn instanceof HttpURLConnection) {
                    try { ((HttpURLConnection)cn).disconnect(); } catch (Throwable t) {}
                }
            }
        }
        else {
            InputStream is = new FileInputStream(urlstr);
            try {
                play(is, kbitrate);
            }
            finally {
                try { is.close(); } catch (Throwable t) {}
            }
        }
    }


}
