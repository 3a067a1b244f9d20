package app.gdrive.request;

import android.app.NotificationManager;

import transfer.TransferRequest;

public final class RequestState {
    /** A completed transfer clears the failure notification (id 1) of an earlier try. */
    public static void markCompleted(TransferRequest request) {
        request.context.getSystemService(NotificationManager.class).cancel(1);
    }
}
