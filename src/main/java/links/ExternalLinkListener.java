/*
 * Opens a URL with an ACTION_VIEW intent, either from a click or through a static call. When no
 * installed activity can handle it, the error text is shown as a short toast.
 */
package links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

/** Opens a link (a market: or web address); the error text is shown when nothing can open it. */
public final class ExternalLinkListener implements View.OnClickListener {
    public final Context context;
    public final String url;
    public final String errorText;

    public ExternalLinkListener(Context context, String url, String errorText) {
        this.context = context;
        this.url = url;
        this.errorText = errorText;
    }

    @Override
    public void onClick(View view) {
        open(context, url, errorText);
    }

    public static void open(Context context, String url, String errorText) {
        try {
            // Only ActivityNotFoundException is caught; any other failure of startActivity reaches
            // the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
        }
    }
}
