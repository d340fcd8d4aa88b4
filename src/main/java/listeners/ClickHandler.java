/*
 * Click listener that, for kind 1, opens the text of a text view as a URL with an ACTION_VIEW
 * intent; other kinds ignore the click.
 */
package listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

/**
 * Click listener of the info screen. Kind 1 opens the link that the text view shows (the privacy
 * page) in the browser.
 */
public final class ClickHandler implements View.OnClickListener {
    public final Activity activity;
    public final int kind;
    public final TextView link;

    public ClickHandler(Activity activity, int kind, TextView link) {
        this.activity = activity;
        this.kind = kind;
        this.link = link;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 1) {
            // The text is parsed as shown; Android throws ActivityNotFoundException when no app
            // handles the link.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getText().toString())));
        }
    }
}
