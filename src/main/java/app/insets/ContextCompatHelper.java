/*
 * Static helpers: one returns a new empty WindowInsets builder; the other binds a service through
 * the bindService overload that takes an executor, using a fixed set of flags.
 */
package app.insets;

import android.content.Context;
import android.content.Intent;
import android.view.WindowInsets;

import connection.BindingConnection;

import java.util.concurrent.Executor;

public abstract class ContextCompatHelper
{
    public static WindowInsets.Builder newWindowInsetsBuilder()
    {
        return new WindowInsets.Builder();
    }

    /**
     * Binds with the given executor and connection.
     */
    public static boolean bindServiceCompat(final Context context, final Intent service, final Executor executor, final BindingConnection conn)
    {
        // Auto-create starts the service if needed; the other two flags tie its priority to the
        // activity's visibility and pass on the caller's capabilities.
        final int flags = Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_INCLUDE_CAPABILITIES;

        return context.bindService(service, flags, executor, conn);
    }
}
