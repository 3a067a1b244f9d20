/*
 * Shows details of a named Drive item in a UI holder: name, creation and modification time,
 * version, and the chain of parent folders as a path. performTransfer first posts removal of the
 * progress view to the UI thread. It then either posts a not-found notice or adds rows through the
 * holder. Errors are shown as a notice instead of reaching the request callback, and since notices
 * and view removal go through runOnUiThread, the holder's host must be an Activity.
 */
package app.gdrive.tasks;

import naming.RemoteNames;
import notices.NoticeAction;
import transfer.TransferRequest;
import ui.UiHolder;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;

import com.fendatix.timerec.plugin3.gdrive.R;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class FolderInfoTask extends DriveTask {

    public final UiHolder ui;

    public FolderInfoTask(Activity context, TransferRequest config, UiHolder ui) {
        super(context, config);
        this.ui = ui;
    }

    @Override
    public final void performTransfer(String token) throws IOException {
        TransferRequest config = this.config;
        String folderName = RemoteNames.resolve(config, config.fileName);
        String folderId = findFileId(folderName);

        UiHolder u = this.ui;
        // R.string.global_info serves here as the id of the view to remove.
        RemoveViewRunnable uiAction = new RemoveViewRunnable(u, R.string.global_info);
        Activity activity = (Activity) u.host;
        activity.runOnUiThread(new TaskRunnable(6, uiAction));

        if (folderId == null) {
            // Exception.toString prefixes the class name, so the notice reads java.lang.Exception:
            // File not found.
            String msg = new Exception("File not found.").toString();
            NoticeAction notice = new NoticeAction(u, msg, 0);
            activity.runOnUiThread(new TaskRunnable(6, notice));
            return;
        }

        // Requests exactly the fields read below; parents is needed for the path walk.
        File folder = getFile(folderId, "name,createdTime,modifiedTime,version,parents");
        u.addRow(folder.getName(), R.string.fileInfoName);
        u.addRow(formatDate(folder.getCreatedTime()), R.string.fileInfoCreated);
        u.addRow(formatDate(folder.getModifiedTime()), R.string.fileInfoModified);
        u.addRow(String.valueOf(folder.getVersion()), R.string.fileInfoVersion);
        u.addRow("\u2026", R.string.fileInfoPath);

        // walk up the parents to build the full path
        List<String> parents = folder.getParents();
        List<String> path = new ArrayList<String>();
        // Any failure while climbing is swallowed, so the levels collected so far are still shown.
        try {
            // Follows only the first parent at each level until an item has none; e.g. an item
            // inside Work inside Root collects [Work, Root].
            while (parents != null && parents.size() > 0) {
                folder = getFile(parents.get(0), "name,parents");
                path.add(folder.getName());
                parents = folder.getParents();
            }
        }
        catch(Exception ignored) {}
        StringBuilder sbPath = new StringBuilder();
        // Walks the list backwards so the top-most folder comes first, turning [Work, Root] into
        // Root / Work; the item itself is not part of the path.
        for (int i = path.size() - 1; i >= 0; i--) {
            if(sbPath.length()>0) sbPath.append(" / ");
            sbPath.append(path.get(i));
        }
        u.addRow(sbPath.toString(), R.string.fileInfoPath);
    }

    /**
     * Uses the device locale and its 12/24-hour setting, giving the long date followed by the
     * time.
     */
    public final String formatDate(DateTime dateTime) {
        Date d = new Date(dateTime.getValue());
        Context context = this.context;
        return  DateFormat.getLongDateFormat(context).format(d)
                +" "+
                DateFormat.getTimeFormat(context).format(d)
                ;
    }

    @Override
    public final void reportError(Throwable ex) {
        // Overrides the base path so the error text is shown to the user as a notice on the UI
        // thread.
        String msg = ex.toString();
        UiHolder u = this.ui;
        NoticeAction notice = new NoticeAction(u, msg, 0);
        ((Activity) u.host).runOnUiThread(new TaskRunnable(6, notice));
    }
}
