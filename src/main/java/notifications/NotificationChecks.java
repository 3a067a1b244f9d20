/*
 * Checks whether the app can post notifications. That takes the runtime permission, needed only
 * from SDK 33 on, and the user's notification switch for the app.
 */
package notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import platform.SdkLevels;

public final class NotificationChecks {
    public static boolean isPostNotificationGranted(Context c) {
        // Below SDK 33 the permission counts as granted without any check.
        return !SdkLevels.postNotificationsRequired
                || c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areAppNotificationsEnabled(Context c) {
        return c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
}
