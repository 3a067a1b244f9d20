package app.gdrive.request;

import android.app.Activity;

import transfer.TransferRequest;

public final class RequestState {
    /** A completed transfer answers RESULT_OK to the app that started the transfer screen. */
    public static void markCompleted(TransferRequest request) {
        if (request.context instanceof Activity) {
            ((Activity) request.context).setResult(Activity.RESULT_OK);
        }
    }
}
