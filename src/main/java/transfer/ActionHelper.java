package transfer;

import app.gdrive.tasks.DownloadTask;
import app.gdrive.tasks.DriveTask;
import app.gdrive.tasks.UploadTask;

import android.content.Context;
import android.content.Intent;

import caller.CallerInfo;
import caller.PromptType;

import com.google.android.gms.internal.auth.UpdateWorkerBase;

import core.AuthResultTask;

import notifications.NotificationChecks;

import java.util.ArrayList;
import java.util.List;

/**
 * The prompts still pending for the calling app, or, built from a request, the runner of that
 * request's task in the background.
 */
public final class ActionHelper {
    public final List<PromptType> actions;
    public final String callerPackage;
    public final Context context;
    public final TransferRequest request;

    public ActionHelper(String callerPackage, List<PromptType> actions) {
        this.callerPackage = callerPackage;
        this.actions = actions;
        this.context = null;
        this.request = null;
    }

    public ActionHelper(Context context, TransferRequest request) {
        this.callerPackage = null;
        this.actions = new ArrayList<>();
        this.context = context;
        this.request = request;
    }

    /**
     * An update action from a known caller older than 78000 asks for its update first; posting
     * notifications must be allowed and switched on.
     */
    public static ActionHelper fromIntent(Context context, Intent intent) {
        CallerInfo info = new CallerInfo(context, intent);
        List<PromptType> prompts = new ArrayList<>();
        if (UpdateWorkerBase.isUpdateInProgress(TransferRequest.actionCodeOf(intent)) && info.isKnownCaller && info.callerVersionCode < 78000) {
            prompts.add(PromptType.APP_UPDATE);
        }
        if (!NotificationChecks.isPostNotificationGranted(context) || !NotificationChecks.areAppNotificationsEnabled(context)) {
            prompts.add(PromptType.NOTIFICATION_PERMISSION);
        }
        return new ActionHelper(info.callerPackage, prompts);
    }

    /** Runs the request's upload or download for the account, on this thread. */
    public void dispatch(Intent intent, String account) {
        DriveTask task = null;
        if (request.localFilePath != null) {
            task = new UploadTask(context, request);
        } else if (request.localPath != null && request.fileName != null) {
            task = new DownloadTask(context, request);
        }
        if (task == null) {
            String message = request.error != null ? null : "Error: no action found [" + request.actionId + "]";
            request.callback.reportError(message, request.error);
            return;
        }
        new AuthResultTask(context, account, request.actionId, task).run();
    }
}
