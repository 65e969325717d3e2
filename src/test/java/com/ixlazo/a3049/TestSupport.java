/*
 * Test helpers shared by the suites. They build a fully set-up HomeActivity and reach its WebView
 * and registered JavaScript interfaces through Robolectric shadows. Posted records the events
 * posted on the app bus. The other helpers drain or poll the main looper and run throwaway local
 * HTTP servers. Posted registers itself when constructed, so it must exist before the events it
 * should see are posted.
 */
package com.ixlazo.a3049;

import android.os.Looper;
import android.webkit.WebView;

import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.WebViewLoadEvent;
import com.ixlazo.a3049.update.event.UpdateReadyEvent;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: the home screen, the page's loads, waiting, a local HTTP server. */
public final class TestSupport {

    private TestSupport() {
    }

    public static HomeActivity home() {
        // setup() drives the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    public static WebView webView(HomeActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    @SuppressWarnings("unchecked")
    public static <T> T jsInterface(HomeActivity activity, String name) {
        // Unchecked cast: the caller's target type must match the object registered under the
        // name, or a ClassCastException appears at the assignment. The result is null when nothing
        // is registered.
        return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
    }

    /** Records the URLs posted for the home WebView to load, and the update events. */
    public static class Posted {
        public final List<String> urls = new ArrayList<String>();
        public final List<UpdateReadyEvent> updates = new ArrayList<UpdateReadyEvent>();

        public Posted() {
            BusProvider.getInstance().register(this);
        }

        @Subscribe
        public void onLoad(WebViewLoadEvent event) {
            urls.add(event.getUrl());
        }

        @Subscribe
        public void onUpdate(UpdateReadyEvent event) {
            updates.add(event);
        }

        /**
         * Idles first, so posts still queued on the main looper are delivered before reading.
         * Returns null when nothing was posted.
         */
        public String last() {
            idle();
            return urls.isEmpty() ? null : urls.get(urls.size() - 1);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses the real clock because the awaited work runs on real threads. Each
        // pass drains the main looper, checks, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Starts an HTTP server on a free local port answering each path with the given status and body. */
    public static HttpServer serve(final int status, final byte[] body, String... paths) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 takes
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        for (String path : paths) {
            // Every path gets the same status and body. Contexts match by prefix, so paths below a
            // given one are answered too.
            server.createContext(path, exchange -> respond(exchange, status, body));
        }
        server.start();
        return server;
    }

    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // In sendResponseHeaders, 0 means a chunked body of unknown length and -1 means no body,
        // so an empty body maps to -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static String url(HttpServer server, String path) {
        // Reads the port the server actually bound, so this works for servers created with port 0.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
