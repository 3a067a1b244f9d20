package launch;

import android.accounts.AccountManager;
import android.app.Activity;

import app.gdrive.tasks.DriveTask;

import core.AuthResultTask;

import transfer.TransferRequest;

/** Runs a task for the saved account, or first lets the user choose one (result code actionId). */
public final class TaskLauncher {
    public final TransferRequest request;

    public TaskLauncher(TransferRequest request) {
        this.request = request;
    }

    public void launch(Activity activity, DriveTask task) {
        String account = request.savedAccount();
        if (account != null) {
            new AuthResultTask(activity, account, request.actionId, task).execute();
        } else {
            activity.startActivityForResult(AccountManager.newChooseAccountIntent(
                    null, null, new String[]{"com.google"}, null, null, null, null), request.actionId);
        }
    }
}
