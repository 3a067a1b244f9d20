/*
 * Captures what job conversion needs: the component name of SystemJobService, a clock and a flag
 * telling whether system jobs are enabled.
 */
package work.jobs;

import android.content.ComponentName;
import android.content.Context;

import androidx.work.Clock;
import androidx.work.Logger;
import androidx.work.impl.background.systemjob.SystemJobService;

public final class SystemJobInfoConverter {
    public static final String TAG = Logger.tagWithPrefix("SystemJobInfoConverter");
    public final ComponentName componentName;
    public final boolean isSystemJobEnabled;
    public final Clock workSettings;

    public SystemJobInfoConverter(Context context, Clock workSettings, boolean isSystemJobEnabled) {
        this.workSettings = workSettings;
        // The component is built from the application context, so it does not depend on which
        // context the caller passed in.
        this.componentName = new ComponentName(context.getApplicationContext(), SystemJobService.class);
        this.isSystemJobEnabled = isSystemJobEnabled;
    }
}
