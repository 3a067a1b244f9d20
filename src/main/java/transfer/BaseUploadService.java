/*
 * A started, unbound service that goes to the foreground with a progress notification and runs the
 * transfer on a worker thread. It then leaves the foreground and stops itself for that start.
 */
package transfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.gdrive.ui.ThrowingCallback;
import app.work.WorkSupport;

import com.fendatix.timerec.plugin3.gdrive.R;

import notifier.WorkNotifier;

/**
 * Runs the transfer of its start intent in the foreground, as the WorkManager worker does, and
 * posts a failure notification when it fails.
 */
public abstract class BaseUploadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null refuses every client.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("default", getString(R.string.app_title), NotificationManager.IMPORTANCE_DEFAULT));
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens on the calling thread before the worker starts.
        startForeground(3, new Notification.Builder(this, "default")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(getString(R.string.titleTransferInProgress))
                .build());
        new Thread(() -> {
            try {
                TransferRequest request = new TransferRequest(this, intent, new ThrowingCallback());
                // The request constructor copies any upload URI, and dispatch then runs the upload
                // or download synchronously on this worker thread.
                new ActionHelper(this, request).dispatch(intent, request.savedAccount());
            } catch (Exception e) {
                // Any exception becomes an exception report in a failure notification; tapping it
                // opens the transfer screen in a new task.
                WorkNotifier.reportFailure(this, intent, WorkSupport.buildExceptionReport(this, e), true);
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
            // stopSelf(startId) stops the service only if no later start has arrived since, so an
            // overlapping start keeps it running.
            stopSelf(startId);
        }).start();
        // The service is not restarted with this intent if the process is killed.
        return START_NOT_STICKY;
    }
}
