/*
 * Flags set once, when the class loads, from the device's SDK level: 33 or higher, and 31 or
 * higher.
 */
package platform;

import android.os.Build;

public final class SdkLevels {
    public static final boolean postNotificationsRequired = Build.VERSION.SDK_INT >= 33;
    public static final boolean foregroundBehaviorSupported = Build.VERSION.SDK_INT >= 31;
}
