/*
 * Reports a failed transfer: when notifications may be posted it posts a job-failed notification
 * through WorkNotifier; otherwise it records a flag in preferences and throws the message as a
 * UserFacingException for the caller to show.
 */
package app.errors;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;

import notifier.WorkNotifier;

import platform.SdkLevels;

import tasks.UserFacingException;

public final class ErrorNotice {
    public static void show(FileProviderActivity fileProviderActivity, String message) {
        if (SdkLevels.postNotificationsRequired) {
            if (fileProviderActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                // commit writes the flag synchronously, so it is stored before the throw leaves
                // this method.
                fileProviderActivity.getSharedPreferences("ErrorNotification", Context.MODE_PRIVATE).edit().putInt("BadTokenException", 1).commit();
                throw new UserFacingException(message);
            }
        }
        WorkNotifier.reportFailure(fileProviderActivity, fileProviderActivity.getIntent(), message, true);
    }
}
