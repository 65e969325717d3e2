/*
 * Adds a DownloadFragment to the home activity and downloads from a local HTTP server. A chunked
 * 5000-byte file must be written whole and reported through the completion callback. Its URL must
 * then report the path, progress 100 and FINISHED status. Deleting the file drops that state, and
 * a 404 reports an empty path with no status. An empty URL or destination is refused.
 */
package com.ixlazo.fragment;

import android.os.AsyncTask;

import com.ixlazo.a3049.HomeActivity;
import com.ixlazo.a3049.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

    @Test
    public void downloadsFilesAndReportsTheirState() throws Exception {
        HomeActivity activity = TestSupport.home();
        DownloadFragment downloads = new DownloadFragment();
        activity.getSupportFragmentManager().beginTransaction().add(downloads, DownloadFragment.TAG).commit();
        // Idles so the committed transaction runs and the fragment is attached before any download
        // starts.
        TestSupport.idle();
        HttpServer server = TestSupport.serve(404, new byte[0], "/missing.pdf");
        // chunked, with no content length
        server.createContext("/file.pdf", e -> { e.sendResponseHeaders(200, 0); e.getResponseBody().write(new byte[5000]); e.close(); });
        String url = TestSupport.url(server, "/file.pdf");
        String dest = new File(activity.getFilesDir(), "file.pdf").getAbsolutePath();
        List<String> completed = new ArrayList<String>();

        // get() waits for the background work; the callback is queued on the main looper, so one
        // task is run before checking.
        downloads.startDownload(url, dest, completed::add).get();
        ShadowLooper.getShadowMainLooper().runOneTask();
        assertEquals(5000, new File(dest).length());
        assertEquals(List.of(dest), completed);
        assertEquals(dest, downloads.getPath(url));
        assertEquals(100, downloads.getProgress(url));
        assertEquals(AsyncTask.Status.FINISHED, downloads.getStatus(url));

        new File(dest).delete();
        // Once the file is gone, the fragment reports the URL as having no path, progress 0 and no
        // status.
        assertEquals("", downloads.getPath(url));
        assertEquals(0, downloads.getProgress(url));
        assertNull(downloads.getStatus(url));

        String missing = TestSupport.url(server, "/missing.pdf");
        downloads.startDownload(missing, dest, completed::add).get();
        TestSupport.idle();
        // A failed download still calls back, with an empty string instead of a path.
        assertEquals(List.of(dest, ""), completed);
        assertEquals("", downloads.getPath(missing));
        assertNull(downloads.getStatus(missing));
        server.stop(0);

        // An empty URL or an empty destination throws IllegalArgumentException from startDownload
        // itself.
        for (String[] empty : new String[][]{{"", dest}, {url, ""}}) {
            try {
                downloads.startDownload(empty[0], empty[1], completed::add);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
