/*
 * Gets a Drive session for an account and hands it to a DriveTask. run() does this on the calling
 * thread, while execute() starts a new named thread for it.
 */
package core;

import app.gdrive.tasks.DriveTask;

import android.content.Context;

import transfer.DriveSession;

/** Runs a task for the given account; execute() does so off the UI thread. */
public final class AuthResultTask implements Runnable {
    public final Context context;
    public final String accountName;
    public final int actionId;
    public final DriveTask task;

    public AuthResultTask(Context context, String accountName, int actionId, DriveTask task) {
        this.context = context;
        this.accountName = accountName;
        this.actionId = actionId;
        this.task = task;
    }

    public void execute() {
        // The thread name carries the action id; for example, action 7 gives "transfer-7".
        new Thread(this, "transfer-" + actionId).start();
    }

    @Override
    public void run() {
        DriveSession session;
        try {
            // Creating the session blocks on the token lookup, which is why execute() moves this
            // work off the caller's thread.
            session = new DriveSession(context, accountName);
        } catch (Exception e) {
            // If the session cannot be created, the task only gets an error report and
            // runWithRetry is never called.
            task.reportError(e);
            return;
        }
        task.runWithRetry(session);
    }
}
