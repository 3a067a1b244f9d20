/*
 * Shows the progress of a file transfer inside the file provider activity and turns its outcome
 * into the activity result. Worker code calls reportError, saveToFile or deliverMessage, and these
 * reach the views only through postMessage. MessageHandler handles those messages on the looper of
 * the thread that built the panel, adding text to one container and buttons to the other. Flags
 * shared with MessageHandler and ActionClickListener decide which buttons appear and whether a
 * finished transfer may end the activity. Once closeRequested is set, results are still stored,
 * but the queued actions are not run and the activity is not finished here.
 */
package app.gdrive.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.CachedFileFilter;
import app.files.FileCopy;
import app.gdrive.request.RequestState;
import app.gdrive.request.ViewActionListener;
import app.gdrive.tasks.DownloadTask;
import app.insets.EdgeToEdgeDialogBuilder;
import app.work.WorkSupport;

import androidx.core.content.FileProvider;

import core.DialogChoiceListener;

import transfer.ActionHelper;
import transfer.ActionsRunnable;
import transfer.TransferRequest;

import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;
import com.fendatix.timerec.plugin3.gdrive.R;
import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GdriveStatusPanel extends WorkSupport {
    /**
     * Set when the user taps a clickable message to stop loading; saveToFile and deliverMessage
     * check it before moving on.
     */
    public boolean closeRequested;
    /**
     * Guards addContinueButton, so at most one continue button is ever added.
     */
    public boolean buttonAdded;
    /**
     * Ensures at most one restart button is added, however many errors arrive.
     */
    public boolean retryAdded;
    /**
     * Set to true once saveToFile or deliverMessage has stored a result.
     */
    public boolean resultSet;
    /**
     * When true, an error message adds the continue button instead of the restart button.
     */
    public boolean canContinue;
    public final FileProviderActivity activity;
    /**
     * Holds the same activity object as the field above.
     */
    public final FileProviderActivity context;
    public final LayoutInflater inflater;
    public final LinearLayout messageContainer;
    public final LinearLayout buttonContainer;
    public final MessageHandler messageHandler;

    public GdriveStatusPanel(FileProviderActivity fileProviderActivity) {
        this.activity = fileProviderActivity;
        this.context = fileProviderActivity;
        this.inflater = fileProviderActivity.getLayoutInflater();
        this.messageContainer = fileProviderActivity.findViewById(R.id.fileProviderMessage);
        this.buttonContainer = fileProviderActivity.findViewById(R.id.fileProviderButtonPane);
        View menuDots = fileProviderActivity.findViewById(R.id.fileProviderMenuDots);
        menuDots.setOnClickListener(new ViewActionListener(1, this, menuDots));
        // The handler uses the looper of the thread running this constructor, so postMessage may
        // be called from worker threads while view changes happen on that looper's thread.
        this.messageHandler = new MessageHandler(this, Looper.myLooper(), fileProviderActivity);
    }

    /**
     * Offers to stop loading: the positive button hands the activity to DialogChoiceListener with
     * code 2, and cancel only dismisses the dialog.
     */
    public static void showConfirmDialog(GdriveStatusPanel gdriveStatusPanel) {
        EdgeToEdgeDialogBuilder edgeToEdgeDialogBuilder = new EdgeToEdgeDialogBuilder(gdriveStatusPanel.context);
        edgeToEdgeDialogBuilder.setTitle(R.string.dialog_close_ask_title);
        edgeToEdgeDialogBuilder.setPositiveButton(R.string.stop_loading, new DialogChoiceListener(2, gdriveStatusPanel.activity));
        edgeToEdgeDialogBuilder.setNegativeButton(R.string.v17_previewmacro_cancel, null);
        edgeToEdgeDialogBuilder.show();
    }

    @Override
    public final void reportError(String message, Throwable error) {
        String detail;
        if (message != null) {
            // The caller's text and the exception report are posted as two separate error messages
            // (kind 3), and each may add a continue or restart button in MessageHandler.
            postMessage(3, -1, message);
        }
        if (error != null) {
            error.printStackTrace();
            String report = WorkSupport.buildExceptionReport(this.context, error);
            // Appends the HTTP status or the count of bytes transferred. For example, a
            // HttpResponseException with status 404 yields the report followed by "
            // <httpStatus=404>", while other exception types add nothing.
            if (error instanceof HttpResponseException) {
                detail = "<httpStatus=" + ((HttpResponseException) error).getStatusCode() + ">";
            } else if (error instanceof SocketTimeoutException) {
                detail = "<bytes=" + ((SocketTimeoutException) error).bytesTransferred + ">";
            } else {
                detail = null;
            }
            if (detail != null) {
                report = report + " " + detail;
            }
            postMessage(3, -1, report);
        }
    }

    @Override
    public final void saveToFile(TransferRequest request, File file, long lastModified) {
        int i = 0;
        // Hides the spinner without adding text, because a null text adds no view.
        postMessage(0, -1, null);
        String name = file.getName();
        FileProviderActivity fileProviderActivity = this.context;
        // Replaces the first "{1}" in the localized string with the file name. The quoting keeps
        // regex characters in the pattern, and "$" or "\" in the name, literal.
        postMessage(0, 0, fileProviderActivity.getString(R.string.fstask_loaded).replaceFirst(Pattern.quote("{1}"), Matcher.quoteReplacement(name)));
        Intent intent = new Intent();
        intent.putExtra("com.fendatix.timerec.plugin3.gdrive.FNAME_ABS", file.getAbsolutePath());
        intent.putExtra("com.fendatix.timerec.plugin3.gdrive.LAST_MODIFIED_DATE", lastModified);
        // No content URI is attached for the skipped-file marker, an empty or root path, or
        // settings.xml.gz; the result intent then carries only the path and modification-time
        // extras.
        if (!DownloadTask.SKIPPED_FILE.equals(file)) {
            String absolutePath = file.getAbsolutePath();
            if (absolutePath != null && !absolutePath.equals("") && !absolutePath.equals("/") && !file.getName().equals("settings.xml.gz")) {
                String targetPackage = request.targetPackage;
                Uri uri;
                try {
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // paths configured for this provider authority.
                    uri = FileProvider.getUriForFile(fileProviderActivity, fileProviderActivity.getPackageName() + ".fileprovider", file);
                } catch (IllegalArgumentException e) {
                    // the file cannot be shared from its location, so share a copy from the cache directory
                    File cachedFile = new File(fileProviderActivity.getCacheDir(), file.getName());
                    try {
                        // Earlier cached copies matched by CachedFileFilter are deleted first, so
                        // they don't accumulate; a failed copy aborts with a RuntimeException.
                        File[] cachedFiles = fileProviderActivity.getCacheDir().listFiles(new CachedFileFilter());
                        if (cachedFiles != null) {
                            for (File oldFile : cachedFiles) {
                                oldFile.delete();
                            }
                        }
                        FileCopy.copy(file, cachedFile);
                    } catch (IOException e1) {
                        throw new RuntimeException("IllegalArgumentException with cache copy failure", e1);
                    }
                    uri = FileProvider.getUriForFile(fileProviderActivity, fileProviderActivity.getPackageName() + ".fileprovider", cachedFile);
                }
                ArrayList<String> packages = new ArrayList<>();
                // With no target package, read access goes to four fixed package names plus the
                // numbered variants pkg1 to pkg15, 19 grants in all; otherwise only the target
                // package is granted.
                if (targetPackage == null || targetPackage.length() <= 0) {
                    packages.add("com.fendatix.timerecording");
                    packages.add("com.fendatix.timerecording.pro");
                    packages.add("com.fendatix.timerecording.i18n");
                    packages.add("com.fendatix.timerecording.i18n.pro");
                    for (int n = 1; n <= 15; n++) {
                        packages.add("com.fendatix.timerecording.pkg" + n);
                    }
                } else {
                    packages.add(targetPackage);
                }
                int size = packages.size();
                while (i < size) {
                    String packageName = packages.get(i);
                    i++;
                    fileProviderActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setData(uri);
            }
        }
        // The result is stored even after a close request, so it is returned whenever the activity
        // finishes.
        FileProviderActivity activity = this.activity;
        activity.setResult(Activity.RESULT_OK, intent);
        this.resultSet = true;
        if (!this.closeRequested) {
            // Queued actions from the launching intent run on the UI thread with argument 1; with
            // an empty queue the activity finishes at once.
            ActionHelper queue = ActionHelper.fromIntent(activity.context, activity.getIntent());
            if (queue.actions.size() > 0) {
                activity.runOnUiThread(new ActionsRunnable(activity, queue, 1));
            } else {
                activity.finish();
            }
        }
    }

    @Override
    public final void deliverMessage(TransferRequest request, String text) {
        postMessage(0, -1, null);
        // Action -2 also shows the same text as a toast, in addition to adding it to the message
        // list.
        postMessage(0, -2, this.context.getString(R.string.import_success_toast).replaceFirst(Pattern.quote("{1}"), Matcher.quoteReplacement(text)));
        RequestState.markCompleted(request);
        this.resultSet = true;
        if (this.closeRequested) {
            return;
        }
        FileProviderActivity fileProviderActivity = this.activity;
        ActionHelper queue = ActionHelper.fromIntent(fileProviderActivity.context, fileProviderActivity.getIntent());
        if (queue.actions.size() > 0) {
            fileProviderActivity.runOnUiThread(new ActionsRunnable(fileProviderActivity, queue, 1));
        } else {
            fileProviderActivity.finish();
        }
    }

    public final void addSpacer() {
        FileProviderActivity fileProviderActivity = this.context;
        TextView textView = new TextView(fileProviderActivity);
        // An empty TextView whose height comes from the button-spacing dimension, used to separate
        // buttons in the pane.
        textView.setHeight((int) fileProviderActivity.getResources().getDimension(R.dimen.v17_dialog_button_space));
        this.buttonContainer.addView(textView);
    }

    public final void addContinueButton() {
        if (this.buttonAdded) {
            return;
        }
        this.buttonAdded = true;
        Button button = (Button) this.inflater.inflate(R.layout.v10_button, null);
        button.setText(R.string.v17_previewmacro_ok);
        // Code 1 either runs the queued actions or finishes the activity when clicked.
        button.setOnClickListener(new ActionClickListener(this, 1));
        addSpacer();
        this.buttonContainer.addView(button);
    }

    public final void postMessage(int arg1, int arg2, String text) {
        // arg1 selects the text style and arg2 the extra UI action, as read by MessageHandler; obj
        // may be null so that only the action runs.
        Message message = new Message();
        message.obj = text;
        message.arg1 = arg1;
        message.arg2 = arg2;
        this.messageHandler.sendMessage(message);
    }
}
