/*
 * Logs a throwable with its stack trace at error level under the tag GDrivePlugin.
 */
package logging;

import android.util.Log;

public final class ErrorLog {
    public static void e(Throwable t) {
        Log.e("GDrivePlugin", String.valueOf(t), t);
    }
}
