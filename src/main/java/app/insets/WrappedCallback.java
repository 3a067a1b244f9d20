package app.insets;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * One holder type serves two roles chosen by the constructor: 0 wraps a window's decor view, 1 a
 * URI; target is cast according to type.
 */
public final class WrappedCallback
{
    /**
     * Captures the view's current padding as the base before installing the listener; calling it
     * after padding already includes insets would double them.
     */
    public void applyPaddingListener()
    {
        final View v = (View) this.target;

        if(this.insetsDisabled)
        {
            return;
        }

        final int[] paddings = {v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()};
        v.setOnApplyWindowInsetsListener(new PaddingInsetsListener(this, paddings));
    }

    public final Object target;
    public boolean insetsDisabled;

    public WrappedCallback(final Window w)
    {
        this.type = 0;
        this.target = (w != null) ? w.getDecorView() : null;
        // Inset padding is applied only on API 35 and later and only when a decor view exists.
        this.insetsDisabled = (Build.VERSION.SDK_INT < 35 || this.target == null);
    }

    public WrappedCallback(final Uri uri, final boolean write, final boolean isFile)
    {
        this.type = 1;
        this.target = uri;
        this.insetsDisabled = write;
    }

    public final int type;
}
