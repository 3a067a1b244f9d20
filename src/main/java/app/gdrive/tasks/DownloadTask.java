/*
 * Downloads one named Drive file to local storage unless the local copy is already current. The
 * remote name is resolved once at construction. performTransfer looks up the file id and reads its
 * modification time. It then either reports a skip or streams the media into a local file, handing
 * the result and the remote time to the request's callback. The lookups use the inherited session
 * that runWithRetry sets, and a 401 on the media request invalidates the token before the failure
 * propagates.
 */
package app.gdrive.tasks;

import naming.RemoteNames;
import transfer.DriveSession;
import transfer.TransferRequest;

import android.content.Context;

import com.fendatix.timerec.plugin3.gdrive.R;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadTask extends DriveTask {

    // handed to the callback when the local copy is already up to date
    public static final java.io.File SKIPPED_FILE = new java.io.File("");

    public final String fileName;
    public final String localPath;
    /**
     * Not set by the constructor, so it starts false and the up-to-date check applies unless a
     * caller sets it before the transfer.
     */
    public boolean overwrite;

    public DownloadTask(Context context, TransferRequest config) {
        super(context, config);
        this.fileName = RemoteNames.resolve(config, config.fileName);
        this.localPath = config.localPath;
    }

    @Override
    public final void performTransfer(String token) throws IOException {
        String fileId = findFileId(fileName);
        Context context = this.context;

        if(fileId==null) {
            // Pattern.quote is needed because braces are regex syntax, and quoteReplacement keeps
            // a dollar sign or backslash in the file name from being read as a group reference.
            String msg = context.getString(R.string.fileNotFound).replaceFirst(Pattern.quote("{1}"), Matcher.quoteReplacement(fileName));
            callback.reportError(msg, null);
            return;
        }

        long modifiedTime = 0;
        com.google.api.services.drive.model.File meta = getFile(fileId, "modifiedTime");
        if(meta!=null && meta.getModifiedTime()!=null) {
            modifiedTime = meta.getModifiedTime().getValue();
        }
        // Skips only when both times are known (zero means unknown) and the local one is not
        // older, e.g. local 5000 ms against remote 4000 ms skips, while local 3000 ms downloads.
        if(!overwrite && modifiedTime>0 && config.lastModified>0 && config.lastModified>=modifiedTime) {
            callback.saveToFile(config, SKIPPED_FILE, modifiedTime);
            return;
        }

        InputStream in;

        try {
            HttpHeaders h = new HttpHeaders();
            h.setAuthorization("Bearer " + token);

            // The media request uses its own connection, and the bearer header carries the token
            // given to this attempt.
            Drive.Files.Get get = DriveSession.connect(0, context, null).files().get(fileId);
            get.setRequestHeaders(h);

            in = new BufferedInputStream(get.executeMediaAsInputStream());
        }
        catch(HttpResponseException ex) {
            if(ex.getStatusCode() == 401) {
                DriveSession.invalidate(context, token);
                throw ex;
            }
            else throw ex;
        }

        java.io.File localFile;
        // A leading slash marks an absolute path; any other value is resolved under the app's
        // external files directory, which is created first if missing.
        if(localPath!=null && localPath.startsWith("/")) {
            localFile = new java.io.File(localPath);
        }
        else {
            java.io.File localDir = context.getExternalFilesDir(null);
            if(!localDir.exists()) {
                localDir.mkdirs();
            }
            localFile = new java.io.File(localDir, localPath);
        }
        if(localFile.exists()) {
            localFile.delete();
        }
        try (in; FileOutputStream out = new FileOutputStream(localFile)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // Syncing the descriptor forces the bytes to storage before the callback is told the
            // file is ready.
            out.getFD().sync();
        }
        catch(IOException ex) {
            // no partial file is left behind
            localFile.delete();
            throw ex;
        }

        // The remote modification time is passed along so the caller can store it as the next
        // lastModified.
        callback.saveToFile(config, localFile, modifiedTime);
    }

}
