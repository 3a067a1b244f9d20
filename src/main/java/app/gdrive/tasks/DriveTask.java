/*
 * Shared base for Drive transfers: holds the context, the request and its callback, and provides
 * lookup and folder helpers that all go through the session field. runWithRetry sets that session,
 * calls the subclass's performTransfer and retries according to the kind of failure. Anything that
 * still escapes goes to reportError, which subclasses may override. The helpers dereference
 * session, so they only work in code reached through runWithRetry.
 */
package app.gdrive.tasks;

import logging.ErrorLog;
import transfer.DriveSession;
import transfer.TransferRequest;
import app.work.WorkSupport;

import android.content.Context;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public abstract class DriveTask {

    public final Context context;
    public final TransferRequest config;
    public final WorkSupport callback;
    /**
     * Folder id cache for subclasses; null until one resolves it, as UploadTask does after finding
     * or creating its app folder.
     */
    public String folderId;
    public DriveSession session;

    public DriveTask(Context context, TransferRequest config) {
        this.context = context;
        this.config = config;
        this.callback = config.callback;
    }

    public abstract void performTransfer(String token) throws IOException;

    public final void runWithRetry(DriveSession session) {
        String token = session.token;
        this.session = session;
        try {
            // This catch must precede the IOException one because the JSON exception is a
            // subclass; a 401 gets a fresh session and one retry, any other status one retry with
            // the current session, and a failure of that retry goes straight to reportError.
            try {
                performTransfer(token);
            }
            catch(GoogleJsonResponseException ex) {
                if(ex.getStatusCode()==401) {
                    // rejected token: drop it and open a new session before trying again
                    DriveSession.invalidate(session.context, token);
                    // Replacing the field matters: the retry reads this.session.token, and the
                    // helpers use this.session.drive.
                    this.session = new DriveSession(session.context, session.account);
                    ErrorLog.e(ex);
                    performTransfer(this.session.token);
                }
                else {
                    ErrorLog.e(ex);
                    performTransfer(this.session.token);
                }
            }
            catch(IOException ex) {
                // up to three further attempts
                int attempts = 1;
                while(true) {
                    try {
                        ErrorLog.e(ex);
                        performTransfer(this.session.token);
                        break;
                    }
                    catch(IOException iox) {
                        // attempts goes 1, 2, 3 across failed retries, so the third failed retry
                        // is rethrown, giving four tries in total with the first.
                        if(attempts>=3) throw iox;
                        attempts++;
                    }
                }
            }
        }
        catch (Throwable ex) {
            // The outer catch takes Throwable, so runtime errors and failed retries also end here
            // and runWithRetry itself never throws.
            reportError(ex);
        }
    }

    /**
     * Only the fields in the comma-separated mask are requested, so getters for other fields on
     * the result return null.
     */
    public final File getFile(String fileId, String field) throws IOException {
        Drive.Files.Get get = session.drive.files().get(fileId);
        get.setFields(field);
        return get.execute();
    }

    public final String findFileId(String name) throws IOException {
        // quotes and backslashes have to be escaped inside a Drive query
        String quotedName = String.valueOf(name).replace("\\", "\\\\").replace("'", "\\'");
        // Only the first match is used, so with duplicate names the id depends on list order; null
        // means no untrashed file has that exact name.
        File file = findFile("name='" + quotedName + "'");
        return file!=null? file.getId() : null;
    }

    public final File findFile(String q) throws IOException {
        Drive.Files.List files = session.drive.files().list();
        // Trashed items are excluded from every query passed through here.
        files.setQ(q + " and trashed=false");
        FileList fl = files.execute();
        if(fl!=null) {
            List<File> items = fl.getFiles();
            // A missing or empty list both yield null rather than an exception.
            if(items!=null && items.size()>0) {
                return items.get(0);
            }
        }
        return null;
    }

    /**
     * Folders are matched by their description text, not by name, so a folder renamed in Drive is
     * still found; the name is only applied when a new folder is created, under parent when given
     * and at the root otherwise.
     */
    public final String getOrCreateFolder(String name, int descriptionResId, String parent) throws IOException {
        String description = config.ui.resString(descriptionResId);
        File folder = findFile("fullText contains '"+description+"' and mimeType='application/vnd.google-apps.folder'");
        if(folder==null) {
            File file = new File();
            file.setName(name);
            file.setMimeType("application/vnd.google-apps.folder");
            file.setDescription(description);
            if (parent!=null) {
                file.setParents(Arrays.asList(parent));
            }
            return session.drive.files().create(file).execute().getId();
        }
        else {
            return folder.getId();
        }
    }

    /**
     * Default error path: no message text, only the throwable, handed to the request's callback.
     */
    public void reportError(Throwable ex) {
        callback.reportError(null, ex);
    }

}
