/*
 * WorkSupport variant with no UI: errors become thrown exceptions, saved files are ignored, and
 * delivered messages only mark the request completed.
 */
package app.gdrive.ui;

import app.gdrive.request.RequestState;
import app.work.WorkSupport;

import transfer.TransferRequest;

import java.io.File;

public final class ThrowingCallback extends WorkSupport {
    @Override
    public final void reportError(String message, Throwable error) {
        // Runtime exceptions are rethrown unchanged and checked ones are wrapped; with no
        // exception, the message alone becomes the exception text.
        if (error instanceof RuntimeException) {
            throw ((RuntimeException) error);
        }
        if (error != null) {
            throw new RuntimeException(error);
        }
        throw new RuntimeException(message);
    }

    @Override
    public final void saveToFile(TransferRequest request, File file, long lastModified) {
    }

    @Override
    public final void deliverMessage(TransferRequest request, String text) {
        RequestState.markCompleted(request);
    }
}
