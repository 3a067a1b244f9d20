/*
 * Handles a broadcast that asks for a background transfer. It answers through the ordered
 * broadcast's result extras whether the transfer can start, and if so starts the subclass's
 * service in the foreground. Subclasses supply the service through getResultContract and the
 * result key through getActionName.
 */
package base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fendatix.timerec.plugin3.gdrive.R;

import notifier.WorkNotifier;

import transfer.ActionHelper;

import util.AlertQueue;

import java.util.ArrayList;

/**
 * Like GoogleDriveUploadReceiver: answers 0 under getActionName() while prompts are pending, else
 * 1, and then starts the contract's service for the saved account.
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    public abstract ServiceTarget getResultContract();

    public abstract String getActionName();

    @Override
    public void onReceive(Context c, Intent intent) {
        // Turns HTTP keep-alive off for the whole process before any network use.
        System.setProperty("http.keepAlive", "false");
        // Replaces the shared alert list on each broadcast.
        AlertQueue.alerts = new ArrayList<>();
        Bundle extras = getResultExtras(true);
        // Any pending prompt answers 0 and returns, so the service is not started.
        if (ActionHelper.fromIntent(c, intent).actions.size() > 0) {
            extras.putInt(getActionName(), 0);
            return;
        }
        extras.putInt(getActionName(), 1);
        String accountName = c.getSharedPreferences("TimeRecPlugin3", Context.MODE_PRIVATE).getString("AccountName", null);
        // With no saved account, a failure notification is posted instead of starting the service,
        // while the result already says 1.
        if (accountName == null) {
            WorkNotifier.reportFailure(c, intent, c.getString(R.string.warngSettingsTitle), false);
            return;
        }
        c.startForegroundService(WorkNotifier.buildServiceIntent(c, getResultContract().service, intent, false));
    }
}
