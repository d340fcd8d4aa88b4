/*
 * Web view client that hands every link followed in the details view to another app through
 * ACTION_VIEW and never loads it in place.
 */
package web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.log.Log2;

/**
 * Opens the links of an alert's details page (its web link) in the browser instead of inside the
 * details view.
 */
public final class DetailsWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        try {
            // NEW_TASK lets the start succeed even when the view's context is not an activity.
            view.getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (final ActivityNotFoundException e) {
            Log2.root.warnWithException(e, "no app to open %s", url);
        }
        // Returns true even when no app could open the link, so the view stays on its page.
        return true;
    }
}
