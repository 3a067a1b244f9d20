/*
 * Reads one transfer's parameters from an intent's extras and, when a content URI is given, copies
 * its content into the cache directory during construction. The constructor points the callback's
 * session at the TimeRecPlugin3 preferences, and savedAccount reads from there. A copy failure is
 * stored in error instead of being thrown, so callers must check error and localFilePath.
 */
package transfer;

import app.files.FileCopy;
import app.work.WorkSupport;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ui.UiHolder;

/**
 * One transfer as the calling app asks for it in the intent's extras (keys under EXTRA, listed in
 * README). An upload's content URI, the data or UPLOAD_FILE_URI, is copied to a local file first.
 */
public final class TransferRequest {
    public static final String EXTRA = "com.fendatix.timerec.cloud.";

    public final Context context;
    public final WorkSupport callback;
    public final UiHolder ui;
    public final int actionId;
    public final String fileName;
    public final String localPath;
    public final long lastModified;
    public final String targetPackage;
    public final boolean convertToGoogle;
    public final boolean convertEnabled;
    public final boolean officeEnabled;
    public final boolean forceUpdate;
    public final boolean deleteAfterUpload;
    public final boolean renameInsteadOfDelete;
    public String localFilePath;
    public Throwable error;

    public TransferRequest(Context context, Intent intent, WorkSupport callback) {
        this.context = context;
        this.callback = callback;
        // This overwrites the callback's session field, which any other user of the same callback
        // also sees.
        callback.session = context.getSharedPreferences("TimeRecPlugin3", Context.MODE_PRIVATE);
        this.actionId = actionCodeOf(intent);
        Uri uri = intent.getData();
        String src = intent.getStringExtra(EXTRA + "UPLOAD_FILE_URI");
        // The intent's data takes precedence; UPLOAD_FILE_URI is used only when data is null and
        // the string is non-empty.
        if (uri == null && src != null && src.length() > 0) {
            uri = Uri.parse(src);
        }
        String name = intent.getStringExtra(EXTRA + "FILE_NAME");
        this.fileName = name == null && uri != null ? uri.getLastPathSegment() : name;
        this.localPath = intent.getStringExtra(EXTRA + "LOCAL_PATH");
        // 0 when the extra is absent.
        this.lastModified = intent.getLongExtra(EXTRA + "LAST_MODIFIED", 0);
        this.targetPackage = intent.getStringExtra(EXTRA + "TARGET_PACKAGE");
        this.ui = new UiHolder(context, intent.getStringExtra(EXTRA + "EDITION"), intent.getStringExtra(EXTRA + "FOLDER_TAG"));
        this.convertToGoogle = intent.getBooleanExtra(EXTRA + "CONVERT_TO_GOOGLE", false);
        this.convertEnabled = intent.getBooleanExtra(EXTRA + "CONVERT", false);
        this.officeEnabled = intent.getBooleanExtra(EXTRA + "OFFICE", false);
        this.forceUpdate = intent.getBooleanExtra(EXTRA + "FORCE_UPDATE", false);
        this.deleteAfterUpload = intent.getBooleanExtra(EXTRA + "DELETE_AFTER_UPLOAD", false);
        this.renameInsteadOfDelete = intent.getBooleanExtra(EXTRA + "RENAME_INSTEAD_OF_DELETE", false);
        // The copy runs on the constructing thread. localFilePath stays null when there is no URI
        // or the copy fails, and in the failing case error holds the cause.
        if (uri != null) {
            try {
                // A cache file with the same name is replaced.
                this.localFilePath = FileCopy.copyUriToFile(context, uri, context.getCacheDir(), fileName).getPath();
            } catch (Exception e) {
                this.error = e;
            }
        }
    }

    public static int actionCodeOf(Intent intent) {
        // Returns 0 when the intent carries no action code.
        return intent.getIntExtra(EXTRA + "ACTION_CODE", 0);
    }

    /** The saved account name, or null before one was chosen. */
    public String savedAccount() {
        // Reads the preferences that the constructor stored in the callback's session.
        return callback.session.getString("AccountName", null);
    }
}
