/*
 * Uploads one local file to Drive, either replacing the content of an existing file with the same
 * remote name or creating a new file in an app folder. The constructor fixes the local file,
 * remote name and MIME type. performTransfer uses the request's action id to choose between update
 * and create, the backup subfolder and the description. It then optionally removes the local file
 * and reports the remote name through the callback. The app folder id is cached in the inherited
 * folderId, so a retry on the same task skips the folder lookup.
 */
package app.gdrive.tasks;

import naming.RemoteNames;
import transfer.TransferRequest;
import ui.UiHolder;

import android.content.Context;

import com.fendatix.timerec.plugin3.gdrive.R;

import com.google.api.client.http.FileContent;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class UploadTask extends DriveTask {

    public final File localFile;
    public final String remoteName;
    public final String mimeType;

    public UploadTask(Context context, TransferRequest config) {
        super(context, config);
        this.localFile = new File(config.localFilePath);
        this.remoteName = RemoteNames.resolve(config, localFile.getName());

        final String simpleName = localFile.getName();
        String m = "text/plain";
        if(simpleName.endsWith(".html")) m = "text/html";
        else if(simpleName.endsWith(".csv")) m = "text/csv";
        else if(simpleName.endsWith(".xml")) m = "text/xml";
        else if(simpleName.endsWith(".txt")) m = "text/plain";
        else if(simpleName.endsWith(".gz")) m = "application/gzip";
        else if(simpleName.endsWith(".zip")) m = "application/zip";
        else if(simpleName.endsWith(".xls")) m = "application/vnd.ms-excel";
        else if(simpleName.endsWith(".pdf")) m = "application/pdf";
        else if(simpleName.endsWith(".xlsx")) m = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

        // With conversion requested, the Google-native types make Drive convert the upload; e.g.
        // data.xlsx becomes a spreadsheet, while pdf or zip keep their own type.
        if (config.convertToGoogle) {
            String fileName = localFile.getName();
            if(fileName.endsWith(".csv") || fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
                m = "application/vnd.google-apps.spreadsheet";
            }
            else if(fileName.endsWith(".html")) {
                m = "application/vnd.google-apps.document";
            }
        }
        this.mimeType = m;
    }

    @Override
    public final void performTransfer(String token) throws IOException {
        TransferRequest config = this.config;
        int responseCode = config.actionId;
        UiHolder ui = config.ui;

        // Built once and used by both the create and the update branch.
        FileContent fileContent = new FileContent(mimeType, localFile);

        // Action ids 201, 202, 206 and 208, or forceUpdate, ask to replace an existing file; a
        // lookup miss falls through to creating one.
        boolean update = responseCode==201
                         || responseCode==202
                         || responseCode==206
                         || responseCode==208
                         || config.forceUpdate;
        String fileId = null;
        if(update) {
            fileId = findFileId(remoteName);
        }

        if(!update || fileId==null) {
            String folderId = this.folderId;
            if(folderId==null) {
                String parent = null;
                // The holder's fields are reused here: host as a Context, label as a subfolder
                // code and slot as an explicit folder name.
                Context ctx = (Context) ui.host;
                String appSubDir = (String) ui.label;
                String appName = (String) ui.slot;
                if(appName==null) {
                    if("F".equals(appSubDir)) {
                        appName = ctx.getString(R.string.appFolderName);
                    }
                    else if("P".equals(appSubDir)) {
                        appName = ctx.getString(R.string.appFolderNamePro);
                    }
                    else {
                        // Example: a label of X gives the base folder name followed by X; a null
                        // label gives the base name alone.
                        appName = ctx.getString(R.string.appFolderName) + (appSubDir==null? "" : appSubDir);
                    }
                }
                // With a null parent the folder is created at the Drive root; later lookups find
                // it by its description, resource 1.
                folderId = getOrCreateFolder(appName, 1, parent);
                this.folderId = folderId;
            }
            // these codes put the file into a "backup" subfolder
            if(responseCode==201
                    || responseCode==204
                    || responseCode==206
                    || responseCode==207) {
                // Example: action 204 never looks for an existing file, so it always creates,
                // inside backup under the app folder, with description 3.
                folderId = getOrCreateFolder("backup", 2, folderId);
            }

            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
            file.setName(remoteName);
            file.setMimeType(mimeType);
            file.setParents(Arrays.asList(folderId));

            // Ids not listed below, such as 203, create a file without a description.
            String description = null;
            if(responseCode == 201
                    || responseCode == 204) {
                description = ui.resString(3);
            }
            else if(responseCode == 202
                    || responseCode == 205) {
                description = ui.resString(4);
            }
            else if(responseCode == 208
                    || responseCode == 209) {
                description = ui.resString(6);
            }
            else if(responseCode == 206
                    || responseCode == 207) {
                description = ui.resString(5);
            }
            if(description!=null) {
                file.setDescription(description);
            }

            session.drive.files().create(file, fileContent).execute();
        }
        else {
            // No metadata is sent, so only the content changes; name, parents and description stay
            // as they were.
            session.drive.files().update(fileId, null, fileContent).execute();
        }

        // Reached only after a successful create or update, since any exception above leaves the
        // method before this point.
        if(config.deleteAfterUpload) {
            if (config.renameInsteadOfDelete) {
                // leave an empty marker file behind
                String name = localFile.getName() + ".deleted";
                File renamed = new File(localFile.getParent(), name);
                try {
                    // Deleting first lets createNewFile make a fresh empty marker even if one
                    // existed; failures are ignored so the local file is still deleted.
                    renamed.delete();
                    renamed.createNewFile();
                } catch (Exception ignore) {
                }
            }
            localFile.delete();
        }

        // The resolved remote name is reported, not the local file name.
        callback.deliverMessage(config, remoteName);
    }

}
