/*
 * Entry point for transfer broadcasts. It takes a brief wake lock, sends an optional alert back to
 * the calling app when notifications are unavailable, and writes a flag into the result extras: 0
 * when the caller must first act on prompts, 1 otherwise. When a saved account exists, it either
 * queues a network-bound WorkManager job that runs the TransferWorker or starts the foreground
 * upload service. With no account, it reports a failure instead.
 */
package com.fendatix.timerec.plugin3.gdrive;

import core.FeatureFlags;

import notifications.NotificationChecks;

import notifier.WorkNotifier;

import util.AlertQueue;
import util.UiUtils;

import transfer.ActionHelper;
import transfer.ReceiverLock;
import transfer.TransferRequest;

import app.work.WorkSupport;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.util.ArrayList;

public class GoogleDriveUploadReceiver extends BroadcastReceiver {

	/**
	 * Read once when the class loads, so a change to the flag takes effect only in a new process.
	 */
	public static final boolean useWorkManager = FeatureFlags.workManagerEnabled;

	public GoogleDriveUploadReceiver() {
	}

	@Override
	public final void onReceive(Context c, Intent intent) {

		PowerManager powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, UiUtils.class.getName());
		// The wake lock has a 2-second timeout and is never released by hand; it only keeps the
		// device awake while this method queues work.
		wl.acquire(2_000);

		// disable http keep-alive for all tasks
		System.setProperty("http.keepAlive", "false");
		// reset global container
		AlertQueue.alerts = new ArrayList<>();

		// optional: callback to the calling app if notifications are not available
		if(intent!=null && FeatureFlags.pluginCallbacks) {
			String updatePkg = intent.getStringExtra("com.fendatix.timerecording.CALLED_BY_PKG");
			int callerCode = intent.getIntExtra("com.fendatix.timerecording.CALLED_BY_FEATURE_VERSION_CODE", 0);
			// The callback is sent only to callers with a version from 76301 up to but not
			// including 78901. For example, 78900 is included and 78901 is not.
			boolean callbackEnabled =
					callerCode>=76301 &&
					callerCode<78901;
			if(callbackEnabled && (!NotificationChecks.isPostNotificationGranted(c) || !NotificationChecks.areAppNotificationsEnabled(c))) {
				Intent i = new Intent();
				i.setComponent(new ComponentName(updatePkg, "com.fendatix.timerecording.PublicServices"));
				i.setAction("com.fendatix.timerecording.PLUGIN_NOTIFICATION_ALERT");
				i.putExtra("com.fendatix.timerecording.CALLED_BY_PKG", c.getPackageName());
				c.sendBroadcast(i);
			}
		}

		Bundle extras = getResultExtras(true);

		ActionHelper actionHelper = ActionHelper.fromIntent(c, intent);
		// A result of 0 tells the caller that prompts are pending, and no transfer is started.
		if(actionHelper.actions.size()>0) {
			extras.putInt("com.fendatix.timerec.plugin3.gdrive.GOOGLE_DRIVE_UPLOAD", 0);
		}
		else {
			extras.putInt("com.fendatix.timerec.plugin3.gdrive.GOOGLE_DRIVE_UPLOAD", 1);
			SharedPreferences pref = c.getSharedPreferences("TimeRecPlugin3", Context.MODE_PRIVATE);
			String accountName = pref.getString("AccountName", null);
			if(accountName!=null) {
				if(useWorkManager) {
					// Locking on the ReceiverLock class serializes cancel-and-enqueue across
					// overlapping broadcasts in this process.
					synchronized (ReceiverLock.class) {
						int code = TransferRequest.actionCodeOf(intent);
						((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
								.cancel(3);
						boolean invalid = false;
						// Action codes 204, 205, 207 and 209 need no file. Every other code needs
						// either intent data or a non-empty UPLOAD_FILE_URI extra, or it is
						// reported as a failure.
						if (code != 204 && code != 205 && code != 209 && code != 207) {
							Uri uri = null;
							if (intent.getData() != null) {
								uri = intent.getData();
							} else {
								String src = intent.getStringExtra("com.fendatix.timerec.cloud.UPLOAD_FILE_URI");
								if (src != null && src.length() > 0) {
									uri = Uri.parse(src);
								}
							}
							invalid = uri == null;
						}
						if (invalid) {
							String msg = "No upload file uri, please retry.";
							WorkNotifier.reportFailure(c, intent, WorkSupport.buildExceptionReport(c, new Exception(msg)), true);
						} else {
							WorkManager workManager;
							try {
								// If WorkManager is not ready, the code retries once after 750 ms;
								// a second IllegalStateException propagates.
								workManager = WorkManager.getInstance(c);
							} catch (IllegalStateException ex) {
								// not initialized yet, retry once after a short delay
								SystemClock.sleep(750);
								workManager = WorkManager.getInstance(c);
							}
							String tag = "ACTION-" + code;
							// Work is tagged by action code, so any earlier queued job for the
							// same code is cancelled and only the newest runs.
							workManager.cancelAllWorkByTag(tag);
							Constraints constraints = new Constraints.Builder()
									.setRequiredNetworkType(NetworkType.CONNECTED)
									.build();
							Data workData = WorkSupport.workDataFromIntent(intent);
							OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BackgroundTransferWorkManagerWorker$TransferWorker.class)
									.setInputData(workData)
									.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
									.setConstraints(constraints)
									.addTag(tag)
									.build();
							workManager.enqueue(workRequest);
						}
					}
				}
				else {
					// Without WorkManager, the transfer runs in the foreground service built from
					// the same intent.
					Intent serviceIntent = WorkNotifier.buildServiceIntent(c, GoogleDriveUploadService.class, intent, false);
					c.startForegroundService(serviceIntent);
				}
			}
			else {
				String msg = c.getString(R.string.warngSettingsTitle);
				WorkNotifier.reportFailure(c, intent, msg, false);
			}
		}

	}

}
