package com.ixlazo.a3049.event;

import org.json.JSONObject;

/**
 * Asks the home WebView to load a URL, such as a JavaScript callback.
 */
public class WebViewLoadEvent {

    private final String url;

    public WebViewLoadEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Builds an event calling the JavaScript function with the given arguments:
     * strings are quoted, JSON objects and other values are written as they print.
     */
    public static WebViewLoadEvent asJsFunction(String name, Object... args) {
        StringBuilder js = new StringBuilder("javascript:").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(',');
            }
            js.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        return new WebViewLoadEvent(js.append(')').toString());
    }
}
