/*
 * Thin static wrappers that set the important-while-foreground flag and the required network
 * request on a JobInfo builder.
 */
package work.jobs;

import android.app.job.JobInfo;
import android.net.NetworkRequest;

public abstract class JobInfoCompat {
    public static void markImportantWhileForeground(JobInfo.Builder job) {
        job.setImportantWhileForeground(true);
    }

    public static void applyRequiredNetwork(JobInfo.Builder job, NetworkRequest networkRequest) {
        job.setRequiredNetwork(networkRequest);
    }
}
