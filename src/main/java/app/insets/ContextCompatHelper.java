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
     * Binds with the given executor and connection; the flag value combines the bits listed in the
     * comment below, so changing one bit means recomputing the whole constant.
     */
    public static boolean bindServiceCompat(final Context context, final Intent service, final Executor executor, final BindingConnection conn)
    {
        // BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY | BIND_INCLUDE_CAPABILITIES
        final int flags = 4225;

        return context.bindService(service, flags, executor, conn);
    }
}
