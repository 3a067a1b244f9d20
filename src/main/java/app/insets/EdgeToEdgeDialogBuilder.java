/*
 * Builds the dialog as usual; on API 35 and up it wraps the dialog's window and installs a padding
 * listener on its decor view.
 */
package app.insets;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;

public final class EdgeToEdgeDialogBuilder extends AlertDialog.Builder
{
    public EdgeToEdgeDialogBuilder(final Context context)
    {
        super(context);
    }

    @Override
    public final AlertDialog create()
    {
        final AlertDialog dialog = super.create();

        if(Build.VERSION.SDK_INT < 35)
        {
            return dialog;
        }

        final Context ctx = dialog.getContext();
        final Window w = dialog.getWindow();

        final WrappedCallback holder = new WrappedCallback(w);
        // This returns without doing anything if the window had no decor view, so a null window is
        // tolerated.
        holder.applyPaddingListener();

        return dialog;
    }
}
