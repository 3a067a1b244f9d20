package transfer;

import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;

/**
 * Shows the pending prompts on the transfer screen: kind 0 before a transfer, kind 1 after it. The
 * screen then finishes on resume once none is left.
 */
public final class ActionsRunnable implements Runnable {
    public final FileProviderActivity activity;
    public final ActionHelper helper;
    public final int kind;

    public ActionsRunnable(FileProviderActivity activity, ActionHelper helper, int kind) {
        this.activity = activity;
        this.helper = helper;
        this.kind = kind;
    }

    @Override
    public void run() {
        FileProviderActivity activity = this.activity;
        activity.resumeCheck = true;
        if (kind == 0) {
            activity.statusHelper.postMessage(0, -1, null);
            if (activity.request == null) {
                activity.request = new TransferRequest(activity, activity.getIntent(), activity.statusHelper);
            }
        }
        FileProviderActivity.addActionButtons(activity, helper);
    }
}
