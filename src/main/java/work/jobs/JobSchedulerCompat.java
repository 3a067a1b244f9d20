/*
 * Returns a view of the given job scheduler limited to the fixed namespace used for work jobs.
 */
package work.jobs;

import android.app.job.JobScheduler;

public abstract class JobSchedulerCompat {
    public static JobScheduler forWorkNamespace(JobScheduler jobScheduler) {
        return jobScheduler.forNamespace("androidx.work.systemjobscheduler");
    }
}
