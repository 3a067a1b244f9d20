/*
 * Sends layout-id content through the View overload, so both paths share one rule: on API 35 and
 * up, the root view is set to fit system windows.
 */
package app.insets;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

public abstract class EdgeToEdgeActivity extends Activity
{
    @Override
    public final void setContentView(final int id)
    {
        final LayoutInflater inflater = LayoutInflater.from(this);

        // With a null parent, the root's own layout parameters from the XML are not resolved.
        final View v = inflater.inflate(id, null);

        this.setContentView(v);
    }

    @Override
    public void setContentView(final View v)
    {
        super.setContentView(v);

        if(v == null)
        {
            return;
        }

        // Older releases are left to the default behaviour.
        if(Build.VERSION.SDK_INT < 35)
        {
            return;
        }

        v.setFitsSystemWindows(true);
    }
}
