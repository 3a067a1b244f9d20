/*
 * Reads the calling package's name from an intent extra, looks up that package's version code
 * through the package manager, and marks the caller as known when the name equals one of two fixed
 * package names. A missing extra or a failed lookup leaves the version code at 0.
 */
package caller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

public final class CallerInfo {
    public final String callerPackage;
    public final int callerVersionCode;
    public final boolean isKnownCaller;

    public CallerInfo(Context context, Intent intent) {
        callerPackage = intent.getStringExtra("com.fendatix.timerecording.CALLED_BY_PKG");
        int versionCode;
        if (callerPackage != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(callerPackage, 0);
                // Below API 28 the int field is read; from 28 on the long version code is cast to
                // int, which keeps only its low 32 bits.
                versionCode = Build.VERSION.SDK_INT < 28 ? packageInfo.versionCode : (int) packageInfo.getLongVersionCode();
            } catch (Exception e) {
                // an unreadable version counts as 0
                versionCode = 0;
            }
        } else {
            versionCode = 0;
        }
        callerVersionCode = versionCode;
        isKnownCaller = "com.fendatix.timerecording".equals(callerPackage) || "com.fendatix.timerecording.pro".equals(callerPackage);
    }
}
