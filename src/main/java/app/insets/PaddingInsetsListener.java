/*
 * Pads the held view by its starting padding plus the current system-bar, keyboard and cutout
 * insets.
 */
package app.insets;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener
{
    @Override
    public final WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets)
    {
        // The array holds left, top, right and bottom, in that order, matching the paddings array.
        final int[] newPaddings = {0, 0, 0, 0};

        {
            // The insets for the combined mask take the largest value for each side among the
            // three types.
            final int typeMask = WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout();
            final Insets i = insets.getInsets(typeMask);

            newPaddings[0] = i.left;
            newPaddings[1] = i.top;
            newPaddings[2] = i.right;
            newPaddings[3] = i.bottom;
        }

        // The cast holds only for a holder built from a Window, whose target is the decor view.
        final View v = (View) this.holder.target;

        // The base comes from the padding captured when the listener was installed, so repeated
        // dispatches don't add up: with a top of 8 and a 24px status bar, the top stays 32 each
        // time.
        v.setPadding
        (
            newPaddings[0] + this.paddings[0],
            newPaddings[1] + this.paddings[1],
            newPaddings[2] + this.paddings[2],
            newPaddings[3] + this.paddings[3]
        );

        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    public final WrappedCallback holder;
    /**
     * A snapshot of the view's padding taken before the listener was attached.
     */
    public final int[] paddings;

    public PaddingInsetsListener(final WrappedCallback holder, final int[] paddings)
    {
        this.holder = holder;
        this.paddings = paddings;
    }
};
