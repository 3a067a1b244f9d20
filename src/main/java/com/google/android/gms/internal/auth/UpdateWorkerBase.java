package com.google.android.gms.internal.auth;

public final class UpdateWorkerBase {
    /** The action codes that update a file already on Drive, as UploadTask treats them. */
    public static boolean isUpdateInProgress(int code) {
        return code == 201 || code == 202 || code == 206 || code == 208;
    }
}
