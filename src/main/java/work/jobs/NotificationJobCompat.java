/*
 * Static helpers that mark a notification builder for immediate foreground-service display and
 * mark a job builder as expedited.
 */
package work.jobs;

import android.app.Notification;
import android.app.job.JobInfo;

public abstract class NotificationJobCompat {
    /**
     * Asks the system to show the foreground-service notification immediately.
     */
    public static void applyForegroundServiceBehavior(Notification.Builder notification) {
        notification.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static void applyExpedited(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }
}
