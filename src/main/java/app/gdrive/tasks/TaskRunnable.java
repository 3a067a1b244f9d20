package app.gdrive.tasks;

import core.AuthResultTask;

/** Kind 6 runs the Runnable target; kind 5 runs the DriveTask target for the saved account. */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 5) {
            DriveTask task = (DriveTask) target;
            new AuthResultTask(task.context, task.config.savedAccount(), task.config.actionId, task).run();
        } else {
            ((Runnable) target).run();
        }
    }
}
