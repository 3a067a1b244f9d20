/*
 * Sets a trace tag on a JobInfo builder through one static call.
 */
package work.jobs;

import android.app.job.JobInfo;

public abstract class JobInfoTraceCompat {
    public static void applyTraceTag(JobInfo.Builder builder, String traceTag) {
        builder.setTraceTag(traceTag);
    }
}
