/*
 * Lets a page raise a native alert with one or two buttons through the JavaScript bridge and learn
 * which button was pressed. show builds the AlertDialog on the activity's UI thread. Each button
 * posts a WebViewLoadEvent wrapping the matching entry of callbacks onto the bus, and dismiss
 * closes the alert most recently shown. callbacks is indexed in step with buttonLabels.
 */
package com.ixlazo.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.MainThreadBus;
import com.ixlazo.a3049.event.WebViewLoadEvent;
import com.squareup.otto.Bus;

public class Dialog {
    public static final String JS_INTERFACE_NAME = "seDialog";

    /**
     * Holds only the latest alert; each show replaces it, so dismiss cannot reach earlier ones.
     */
    private AlertDialog alert;
    private final Context mContext;
    private final Bus bus = new MainThreadBus(BusProvider.getInstance());


    /**
     * The context is cast to Activity in show, so an Activity must be passed.
     */
    public Dialog(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void show(final String title, final String message, final String[] callbacks, final String[] buttonLabels) {
        final int numOfButtons = buttonLabels.length;

        if (numOfButtons > 2) {
            Log.e(JS_INTERFACE_NAME, "Unsupported number of buttons");
        } else {
            // called on the page's bridge thread: the dialog is built and shown on the UI thread
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    if (!TextUtils.isEmpty(title)) {
                        builder.setTitle(title);
                    }

                    if (!TextUtils.isEmpty(message)) {
                        // The message is parsed as HTML, so markup and links in it are rendered.
                        builder.setMessage(Html.fromHtml(message));
                    }

                    // The last label is the positive button. With labels ["Cancel", "OK"], index 1
                    // is positive and index 0 negative; with one label, index 0 is positive and no
                    // negative button is added.
                    final int positiveBtnIndex = numOfButtons - 1;

                    builder.setPositiveButton(buttonLabels[positiveBtnIndex], new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The same index picks the callback, so callbacks needs at least as
                            // many entries as buttonLabels.
                            bus.post(WebViewLoadEvent.asJsFunction(callbacks[positiveBtnIndex]));
                        }
                    });

                    if (numOfButtons > 1) {
                        builder.setNegativeButton(buttonLabels[0], new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                bus.post(WebViewLoadEvent.asJsFunction(callbacks[0]));
                            }
                        });
                    }

                    // builder.show() creates, shows and returns the dialog, so the message view
                    // can only be looked up after this.
                    alert = builder.show();

                    // Make links in the message clickable.
                    TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                    // findViewById may return null, so the movement method is set only when the
                    // view exists.
                    if(messageView != null) {
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void dismiss() {
        // Null until show has built an alert on the UI thread at least once.
        if (alert != null) {
            alert.dismiss();
        }
    }
}
