package shared;

import android.os.Build;

public final class DeviceInfo {
    /** The device lines of an exception report. */
    public static String describe() {
        return "manufacturer: " + Build.MANUFACTURER + "\n"
                + "model: " + Build.MODEL + "\n"
                + "android: " + Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")\n";
    }
}
