/*
 * Reports Play services state with the library's status numbers. Unlike the library, the error
 * dialog ignores requestCode, and its OK button only closes it without starting a resolution.
 */
package playservices;

// Stand-in for Google Play services' availability check (README): the real library needs the
// Google-signed services app. It reads the installed com.google.android.gms package instead.

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PlayServicesChecker {
    public static final PlayServicesChecker instance = new PlayServicesChecker();

    /** 0 available, 1 missing, 2 older than minVersion, 3 disabled. */
    public int checkAvailability(Context context, int minVersion) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return 3;
        }
        return info.getLongVersionCode() < minVersion ? 2 : 0;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        String text = errorCode == 1 ? "Google Play services is missing."
                : errorCode == 2 ? "Google Play services must be updated."
                : errorCode == 3 ? "Google Play services is disabled."
                : "Google Play services is not available.";
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
