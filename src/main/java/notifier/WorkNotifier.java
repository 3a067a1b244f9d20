/*
 * Turns a failed job into a user notification. buildServiceIntent copies the failing request's
 * extras and data into an intent for the transfer screen. reportFailure wraps that intent in an
 * immutable pending intent, ensures the "default" channel exists, and posts an auto-cancelling
 * error notification. ErrorNotice calls reportFailure with newTask true, so opening the
 * notification starts the screen in a new task.
 */
package notifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fendatix.timerec.plugin3.R;
import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;

import platform.SdkLevels;

import work.jobs.NotificationJobCompat;

public final class WorkNotifier {
    /** An intent for cls with the caller's extras and data; newTask starts an activity in a new task. */
    public static Intent buildServiceIntent(Context context, Class<?> cls, Intent intent, boolean newTask) {
        Intent result = new Intent(context, cls);
        if (intent.getExtras() != null) {
            result.putExtras(intent.getExtras());
        }
        result.setData(intent.getData());
        if (newTask) {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not itself an
            // activity, such as a notification tap.
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return result;
    }

    /** Posts a job-failed notification with the message; tapping it opens the transfer screen again. */
    public static void reportFailure(Context context, Intent intent, String message, boolean newTask) {
        // With request code 0 a later error updates the same pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, buildServiceIntent(context, FileProviderActivity.class, intent, newTask), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.jobfailed);
        CharSequence channelName = context.getString(R.string.app_title);
        long currentTimeMillis = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before notify on newer Android versions. Creating it on every
        // call is harmless because an existing "default" channel is kept and only its name is
        // refreshed.
        notificationManager.createNotificationChannel(new NotificationChannel("default", channelName, NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(context, "default").setSmallIcon(R.drawable.ic_notification_error).setContentTitle(title).setContentText(message);
        builder.setWhen(currentTimeMillis);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        if (SdkLevels.foregroundBehaviorSupported) {
            NotificationJobCompat.applyForegroundServiceBehavior(builder);
        }
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL | notification.flags;
        // With the fixed id 1, each new failure replaces the previous failure notification instead
        // of stacking another one.
        notificationManager.notify(1, notification);
    }
}
