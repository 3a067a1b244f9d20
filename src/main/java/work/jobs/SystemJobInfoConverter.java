package work.jobs;

import work.Logger2;

import work.WorkSettings;

import android.content.ComponentName;
import android.content.Context;

import androidx.work.impl.background.systemjob.SystemJobService;

/**
 * Jobs built here target SystemJobService in this app's package.
 */
public final class SystemJobInfoConverter {
    public static final String TAG = Logger2.tagWithPrefix("SystemJobInfoConverter");
    public final ComponentName componentName;
    public final boolean isSystemJobEnabled;
    public final WorkSettings workSettings;

    public SystemJobInfoConverter(Context context, WorkSettings workSettings, boolean isSystemJobEnabled) {
        this.workSettings = workSettings;
        // ComponentName keeps only the package name taken from the context.
        this.componentName = new ComponentName(context.getApplicationContext(), SystemJobService.class);
        this.isSystemJobEnabled = isSystemJobEnabled;
    }
}
