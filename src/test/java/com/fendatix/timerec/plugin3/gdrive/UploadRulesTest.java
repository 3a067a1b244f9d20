/*
 * Tests of the rules behind an upload: folder and description by action code, edition and folder
 * tag, replacing versus adding a file, remote names and MIME types, handling of the local file
 * after upload, token reissue and retries on I/O errors. request builds a TransferRequest from a
 * Harness upload intent plus extra key/value pairs, and upload passes it to ActionHelper.dispatch
 * with the harness account on the test thread. The tests read the fake Drive right after dispatch
 * returns, without waiting. The Reissuing shadow applies to the whole class.
 */
package com.fendatix.timerec.plugin3.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.util.Log;

import app.gdrive.ui.ThrowingCallback;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.model.File;

import harness.Harness;

import naming.RemoteNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import transfer.ActionHelper;
import transfer.DriveSession;
import transfer.TransferRequest;

/** The rules an upload rests on, run as the background worker joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.Reissuing.class)
public class UploadRulesTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Flags are key/value pairs: for "EDITION", "P" the intent gets EXTRA+"EDITION" set to "P"; an
     * odd count throws at flags[i + 1].
     */
    private TransferRequest request(int code, String name, String text, String... flags) throws Exception {
        Intent intent = Harness.upload(new Intent(), code, h.localFile(name, text));
        for (int i = 0; i < flags.length; i += 2) {
            intent.putExtra(TransferRequest.EXTRA + flags[i], flags[i + 1]);
        }
        return new TransferRequest(h.app, intent, new ThrowingCallback());
    }

    private TransferRequest upload(int code, String name, String text, String... extras) throws Exception {
        TransferRequest request = request(code, name, text, extras);
        new ActionHelper(h.app, request).dispatch(null, Harness.ACCOUNT);
        return request;
    }

    @Test
    public void folderBySubfolderCodeEditionAndTag() throws Exception {
        // Code 207 with edition F puts the file in a backup folder under TimeRecording and renames
        // tr-sync-3.db.gz to tr-sync-free.db.gz; the folder and file descriptions both carry the
        // edition and the type.
        upload(207, "tr-sync-3.db.gz", "s", "EDITION", "F");
        File app = h.find("name='TimeRecording'");
        File backup = h.find("name='backup'");
        File sync = h.find("name='tr-sync-free.db.gz'");
        assertEquals(app.getId(), backup.getParents().get(0));
        assertEquals("fendatix-timeRecording-free-v1-backup", backup.getDescription());
        assertEquals(backup.getId(), sync.getParents().get(0));
        assertEquals("fendatix-timeRecording-free-v1-sync", sync.getDescription());

        // Edition X uses a TimeRecordingX folder and puts the edition into both the file name and
        // the description.
        upload(209, "workunits.txt", "w", "EDITION", "X");
        File units = h.find("name='timerec-workunits-X.txt'");
        assertEquals(h.find("name='TimeRecordingX'").getId(), units.getParents().get(0));
        assertEquals("fendatix-timeRecording-X-v1-workunits", units.getDescription());

        // The folder tag " Mine " is trimmed to a folder named Mine, whose description is the tag
        // with a dot-separated prefix.
        upload(205, "tasks.txt", "t", "EDITION", "P", "FOLDER_TAG", " Mine ");
        File mine = h.find("name='Mine'");
        assertEquals("FendaTix.Mine", mine.getDescription());
        assertEquals(mine.getId(), h.find("name='timerec-tasks-pro.txt'").getParents().get(0));
    }

    @Test
    public void updateCodesReplaceTheFileOthersAddOne() throws Exception {
        // Two uploads with code 201 leave one timerec-pro.db.gz holding the second content; a
        // later upload with code 204 adds a second file of the same name.
        upload(201, "timerec.db.gz", "one", "EDITION", "P");
        upload(201, "timerec.db.gz", "two", "EDITION", "P");
        List<File> files = h.drive.files().list().setQ("name='timerec-pro.db.gz'").execute().getFiles();
        assertEquals(1, files.size());
        assertEquals("two", h.content(files.get(0).getId()));

        upload(204, "timerec.db.gz", "three", "EDITION", "P");
        assertEquals(2, h.drive.files().list().setQ("name='timerec-pro.db.gz'").execute().getFiles().size());
    }

    @Test
    public void remoteNamesByEditionAndConversion() throws Exception {
        // With edition P, known local names get the pro suffix and an unknown name such as
        // report.csv is kept as it is.
        TransferRequest pro = request(205, "x.txt", "x", "EDITION", "P");
        assertEquals("timerec-tasks-pro.txt", RemoteNames.resolve(pro, "tasks.txt"));
        assertEquals("tr-sync-pro.db.gz", RemoteNames.resolve(pro, "tr-sync-2.db.gz"));
        assertEquals("report.csv", RemoteNames.resolve(pro, "report.csv"));
        // With CONVERT and OFFICE set, csv becomes xlsx and html becomes doc, while the database
        // name still follows the edition rule.
        Intent office = Harness.upload(new Intent(), 205, h.localFile("report.csv", "a"))
                .putExtra(TransferRequest.EXTRA + "CONVERT", true).putExtra(TransferRequest.EXTRA + "OFFICE", true)
                .putExtra(TransferRequest.EXTRA + "EDITION", "F");
        TransferRequest converted = new TransferRequest(h.app, office, new ThrowingCallback());
        assertEquals("report.xlsx", RemoteNames.resolve(converted, "report.csv"));
        assertEquals("page.doc", RemoteNames.resolve(converted, "page.html"));
        assertEquals("timerec-free.db.gz", RemoteNames.resolve(converted, "timerec.db.gz"));
    }

    @Test
    public void mimeTypeByExtensionAndGoogleConversion() throws Exception {
        // The MIME type comes from the extension; CONVERT_TO_GOOGLE stores the csv as a Google
        // spreadsheet and keeps its name.
        upload(205, "page.html", "<p>", "EDITION", "F");
        assertEquals("text/html", h.find("name='page.html'").getMimeType());
        Intent intent = Harness.upload(new Intent(), 205, h.localFile("sheet.csv", "a,b"))
                .putExtra(TransferRequest.EXTRA + "CONVERT_TO_GOOGLE", true);
        new ActionHelper(h.app, new TransferRequest(h.app, intent, new ThrowingCallback())).dispatch(null, Harness.ACCOUNT);
        assertEquals("application/vnd.google-apps.spreadsheet", h.find("name='sheet.csv'").getMimeType());
    }

    @Test
    public void localFileDeletedOrMarkedAfterUpload() throws Exception {
        // DELETE_AFTER_UPLOAD removes the local file and leaves no .deleted marker.
        Intent intent = Harness.upload(new Intent(), 205, h.localFile("a.txt", "a"))
                .putExtra(TransferRequest.EXTRA + "DELETE_AFTER_UPLOAD", true);
        TransferRequest deleted = new TransferRequest(h.app, intent, new ThrowingCallback());
        new ActionHelper(h.app, deleted).dispatch(null, Harness.ACCOUNT);
        assertFalse(new java.io.File(deleted.localFilePath).exists());
        assertFalse(new java.io.File(deleted.localFilePath + ".deleted").exists());

        // Adding RENAME_INSTEAD_OF_DELETE to the same intent removes the original name but leaves
        // an empty .deleted file in its place.
        intent.putExtra(TransferRequest.EXTRA + "RENAME_INSTEAD_OF_DELETE", true);
        TransferRequest renamed = new TransferRequest(h.app, intent, new ThrowingCallback());
        new ActionHelper(h.app, renamed).dispatch(null, Harness.ACCOUNT);
        assertFalse(new java.io.File(renamed.localFilePath).exists());
        assertEquals(0, new java.io.File(renamed.localFilePath + ".deleted").length());
        assertTrue(new java.io.File(renamed.localFilePath + ".deleted").exists());
    }

    @Test
    public void rejectedTokenIsInvalidatedAndTheUploadRetriedWithANewSession() throws Exception {
        // With the first token rejected, the upload still lands, and the account now holds the
        // reissued token for the Drive scope.
        h.server.revoke(Harness.TOKEN);
        upload(205, "tasks.txt", "t", "EDITION", "F");
        assertEquals("t", h.content(h.find("name='timerec-tasks-free.txt'").getId()));
        assertEquals(Harness.TOKEN + "-new", AccountManager.get(h.app).peekAuthToken(
                new Account(Harness.ACCOUNT, "com.google"), DriveSession.SCOPE));
    }

    @Test
    public void ioFailuresAreRetriedThreeTimesThenReported() throws Exception {
        TransferRequest request = request(205, "tasks.txt", "t");
        // Stopping the harness before dispatch makes each connection attempt fail, and clearing
        // the log means only this dispatch's entries are counted.
        h.stop();
        ShadowLog.clear();
        try {
            new ActionHelper(h.app, request).dispatch(null, Harness.ACCOUNT);
            fail("no error reported");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof java.net.ConnectException);
        }
        // Three attempts each log one error under the GDrivePlugin tag before the ConnectException
        // is thrown as the cause of a RuntimeException.
        assertEquals(3, ShadowLog.getLogsForTag("GDrivePlugin").stream().filter(l -> l.type == Log.ERROR).count());
    }
}
