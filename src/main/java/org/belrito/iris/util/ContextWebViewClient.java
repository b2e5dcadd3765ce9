/*
 * Hands every link the WebView would follow to the system as a view intent, so the page itself
 * never navigates.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the links of the app's own pages (info, licence, legal) outside the app.
 */
public class ContextWebViewClient extends WebViewClient {

    private final Context context;

    public ContextWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when the given context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // True tells the WebView not to load the URL itself.
        return true;
    }
}
