/*
 * Dispatches clicks on the status panel's views by the action code fixed at construction: 0 asks
 * to stop loading, 1 continues with the launching intent's queued actions or finishes, 2 restarts
 * the transfer, and any other code opens the Google Play Services page in the Play Store.
 */
package app.gdrive.ui;

import android.view.View;

import links.ExternalLinkListener;

import transfer.ActionHelper;
import transfer.ActionsRunnable;

import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final GdriveStatusPanel panel;

    public ActionClickListener(GdriveStatusPanel panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0 -> {

                GdriveStatusPanel panel = this.panel;
                panel.addContinueButton();
                // Set before the dialog appears, so a result that arrives meanwhile still sets the
                // activity result but neither runs the queue nor finishes the activity.
                panel.closeRequested = true;
                GdriveStatusPanel.showConfirmDialog(panel);
            }
            case 1 -> {

                FileProviderActivity context = this.panel.activity;
                ActionHelper queue = ActionHelper.fromIntent(context.context, context.getIntent());
                if (queue.actions.size() > 0) {
                    context.runOnUiThread(new ActionsRunnable(context, queue, 1));
                } else {
                    context.finish();
                }
            }
            case 2 -> this.panel.activity.runTransferFlow();
            default -> ExternalLinkListener.open(this.panel.context, "market://details?id=com.google.android.gms", "Cannot open Play Store");
        }
    }
}
