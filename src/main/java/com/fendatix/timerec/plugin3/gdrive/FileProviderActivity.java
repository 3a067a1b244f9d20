/*
 * A dialog-style activity that runs a Google Drive upload or download in the foreground and shows
 * its progress in a status panel. onCreate sets up the window, reads the action code, resets the
 * global alert queue and calls startTransfer, which subclasses may override. runTransferFlow may
 * stop early to show prompts for old callers; otherwise it checks Play Services and launches an
 * UploadTask or DownloadTask, registered in pendingActions under the request's action id. That id
 * comes back as the request code in onActivityResult, which stores the chosen account and
 * continues the task through AuthResultTask.
 */
package com.fendatix.timerec.plugin3.gdrive;

import caller.CallerInfo;
import caller.PromptType;

import transfer.ActionHelper;
import transfer.ActionsRunnable;
import transfer.TransferRequest;

import links.ExternalLinkListener;

import listeners.ActivityClickListener;

import util.AlertQueue;
import util.UiUtils;

import app.insets.WrappedCallback;

import core.AuthResultTask;

import launch.TaskLauncher;

import app.gdrive.tasks.DownloadTask;
import app.gdrive.tasks.DriveTask;
import app.gdrive.tasks.UploadTask;

import app.gdrive.ui.GdriveStatusPanel;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.internal.auth.UpdateWorkerBase;

import playservices.PlayServicesChecker;
import playservices.PlayServicesConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FileProviderActivity extends Activity {

    public final FileProviderActivity context = this;

    /**
     * Created in runTransferFlow; null before that, which is why onActivityResult checks it.
     */
    public GdriveStatusPanel statusHelper;
    /**
     * Set in onCreate before startTransfer runs; it picks the panel header and whether the
     * update-prompt branch is taken.
     */
    public int actionCode;
    /**
     * Read only in onResume: when true, the activity closes on resume unless the intent still
     * calls for actions.
     */
    public boolean resumeCheck;
    /**
     * Makes sure the account name is posted to the panel only once, whether runTransferFlow or
     * onActivityResult gets there first.
     */
    public boolean statusLogged;
    public TransferRequest request;
    public final FileProviderActivity activityRef = this;
    /**
     * Maps each action id, used as the activity request code, to its task so onActivityResult can
     * find the task to resume.
     */
    public final HashMap<Integer, DriveTask> pendingActions = new HashMap<>();

    public FileProviderActivity() {
    }

    /**
     * Adds one clickable text row per prompt type to the status panel, but only when a request
     * with a saved account exists.
     */
    public static void addActionButtons(FileProviderActivity activity, ActionHelper helper) {
        if(activity.request!=null && activity.request.savedAccount() != null) {
            for(PromptType type : helper.actions) {
                TextView tv = new TextView(activity.context);
                String callerPackage = helper.callerPackage;
                int strId = 0;
                if(type==PromptType.APP_UPDATE) {
                    strId = R.string.upgradeNeeded;
                    tv.setOnClickListener(new ExternalLinkListener(activity, "market://details?id=" + callerPackage, "Cannot open Play Store"));
                }
                if(type==PromptType.NOTIFICATION_PERMISSION) {
                    strId = R.string.backgroundRefresh_request;
                    tv.setOnClickListener(new ActivityClickListener(activity, 3));
                }
                String pre = tv.getContext().getString(strId);
                String post = tv.getContext().getString(R.string.start);
                SpannableString text = new SpannableString(pre + " " + post);
                // Only the text after the space is underlined. With a pre of 14 characters, the
                // span runs from 15 to the end and covers just the "start" label.
                text.setSpan(new UnderlineSpan(), pre.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setTextSize(16);
                tv.setText(text);
                tv.setFocusable(true);
                tv.setTextColor(tv.getContext().getColorStateList(R.color.timerec_text_actionable));
                tv.setPadding(0, UiUtils.dpToPx(tv.getContext(), 16), 0, UiUtils.dpToPx(tv.getContext(), 8));
                activity.statusHelper.messageContainer.addView(tv);
            }
        }
    }

    /**
     * Default start; FileTransferTokenActivity overrides it to show a dialog first.
     */
    public void startTransfer() {
        runTransferFlow();
    }

    public final void setupEdgeToEdge(Bundle b) {
        // This is the only super.onCreate call in this class, so onCreate must go through this
        // method.
        super.onCreate(b);
        // The inset padding listener is installed only on API 35 and newer.
        if(Build.VERSION.SDK_INT >= 35) {
            WrappedCallback wrapped = new WrappedCallback(getWindow());
            wrapped.applyPaddingListener();
        }
    }

    public final void showPlayServicesError(int resultCode) {
        statusHelper.postMessage(0, 0, "Google Play Services Error");
        statusHelper.postMessage(5, 0, "Status Code: "+resultCode);
        statusHelper.postMessage(0, -1, null);
    }

    public final void runTransferFlow() {
        final FileProviderActivity context = this.context;

        // clear the notification bar explicitly
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(3);

        setContentView(R.layout.file_transfer_gdrive_status);
        ((TextView) findViewById(R.id.fileTransferGdrivePanelHeader)).setText(
                UpdateWorkerBase.isUpdateInProgress(actionCode)?R.string.titleUpdateInProgress:R.string.titleTransferInProgress);
        final FileProviderActivity activityRef = this.activityRef;
        statusHelper = new GdriveStatusPanel(activityRef);

        if(UpdateWorkerBase.isUpdateInProgress(actionCode)) {
            CallerInfo info = new CallerInfo(context, this.getIntent());
            ActionHelper actionHelper;
            // A known caller below version 78000 gets an APP_UPDATE prompt and the flow stops. For
            // example, 77500 is prompted, while 78000 gets an empty list and carries on.
            if(info.isKnownCaller && info.callerVersionCode < 78000) {
                actionHelper = new ActionHelper(
                        info.callerPackage, Arrays.asList(PromptType.APP_UPDATE));
            }
            else {
                actionHelper = new ActionHelper(null, new ArrayList<PromptType>());
            }
            if(actionHelper.actions.size()>0) {
                runOnUiThread(new ActionsRunnable(this, actionHelper, 0));
                return;
            }
        }

        // Without extras there is nothing to build a request from, so the panel shows an error and
        // no task starts.
        if(getIntent().getExtras()==null) {
            statusHelper.reportError("Error: no extras", null);
            return;
        }

        final Intent intent = this.getIntent();
        TransferRequest transferRequest = new TransferRequest(context, intent, statusHelper);
        // Kept in a field so addActionButtons and onActivityResult can reach it.
        this.request = transferRequest;
        final PlayServicesChecker instance = PlayServicesChecker.instance;
        int playServicesCheck = instance.checkAvailability(context, PlayServicesConstants.requiredVersion);

        // The code treats 0 as Play Services being usable; any other value leads to an error
        // message.
        if(playServicesCheck == 0) {
            String account = transferRequest.savedAccount();
            if(!this.statusLogged && account!=null) {
                statusHelper.postMessage(2, 0, account);
                this.statusLogged = true;
            }
            TransferRequest request = transferRequest;
            TaskLauncher launcher = new TaskLauncher(request);
            // A local file path means upload. Download needs both a local path and a file name,
            // and always overwrites.
            if(request.localFilePath != null) {
                DriveTask tx = new UploadTask(context, request);
                pendingActions.put(request.actionId, tx);
                launcher.launch(activityRef, tx);
            }
            else if(request.localPath != null && request.fileName!=null) {
                DownloadTask tx = new DownloadTask(context, request);
                tx.overwrite = true;
                pendingActions.put(request.actionId, tx);
                launcher.launch(activityRef, tx);
            }
            else if(request.error != null) {
                // Marks the panel as able to continue past this error, then shows the request's
                // error between a generic message and a hint.
                statusHelper.canContinue = true;
                StringBuilder buf = new StringBuilder();
                buf.append(getString(R.string.unknownError));
                buf.append("\n\n");
                buf.append(request.error.toString());
                buf.append("\n\n");
                buf.append(getString(R.string.unknownHint));
                statusHelper.reportError(buf.toString(), null);
            }
            else {
                statusHelper.reportError("Error: no action found ["+request.actionId+"]", null);
            }
        }
        else if(playServicesCheck==1 ||
                playServicesCheck==2 ||
                playServicesCheck==3 ||
                playServicesCheck==9
            ) {
            try {
                // request here is the field set above, so its action id becomes the dialog's
                // request code. The catch ensures the text error below is always shown.
                Dialog dialog = instance.getErrorDialog(activityRef, playServicesCheck, request.actionId, null);
                dialog.show();
            }
            catch (Throwable t) {
                // show the message below instead
            }
            showPlayServicesError(playServicesCheck);
        }
        else {
            showPlayServicesError(playServicesCheck);
        }
    }

    @Override
    public final void onActivityResult(int actionId, int status, Intent data) {
        DriveTask tx = this.pendingActions.get(actionId);
        GdriveStatusPanel errorCallback = this.statusHelper;
        FileProviderActivity activity = this.activityRef;
        // A cancel or a missing result only posts a canceled message and leaves the task in
        // pendingActions.
        if(data == null || status != RESULT_OK) {
            if(errorCallback != null) {
                errorCallback.postMessage(0, -1, null);
                errorCallback.postMessage(0, 0, activity.getString(R.string.canceled));
            }
            return;
        }
        if(tx == null) {
            // A successful result with an unknown id throws, ending the activity with a runtime
            // error.
            throw new RuntimeException("no action for request code ["+actionId+"] found");
        }
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName != null) {
            // Stores the chosen account under "AccountName", the same key
            // GoogleDriveUploadReceiver reads to decide whether a transfer can start.
            SharedPreferences.Editor editor = tx.config.callback.session.edit();
            editor.putString("AccountName", accountName);
            editor.apply();
            String account = activity.request.savedAccount();
            if(!activity.statusLogged && account!=null) {
                activity.statusHelper.postMessage(2, 0, account);
                activity.statusLogged = true;
            }
        }
        // Runs even when no account name came back, passing null on to the auth task.
        new AuthResultTask(activity, accountName, actionId, tx).execute();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setFinishOnTouchOutside(false);
        this.setupEdgeToEdge(savedInstanceState);
        this.actionCode = TransferRequest.actionCodeOf(this.getIntent());
        // Turns off HTTP keep-alive for the whole process, as the receiver also does.
        System.setProperty("http.keepAlive", "false");
        // Each start of the activity begins with an empty global alert queue.
        AlertQueue.alerts = new ArrayList();
        this.startTransfer();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if(this.resumeCheck) {
            if(ActionHelper.fromIntent(context, this.getIntent()).actions.size() > 0) {
                return;
            }
            finish();
        }
    }
}
