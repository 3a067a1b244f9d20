/*
 * Tests the Drive upload screen end to end under Robolectric. Each test builds an upload intent
 * with Harness, starts FileProviderActivity and waits until it finishes. It then reads back what
 * reached the local Drive server through the harness's Drive client. The first test has a saved
 * account and checks edition P; the second has none, answers the account chooser and checks
 * edition F.
 */
package com.fendatix.timerec.plugin3.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.api.services.drive.model.File;

import harness.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import transfer.TransferRequest;

@RunWith(RobolectricTestRunner.class)
public class UploadScreenTest {
    /**
     * A new harness per test, with its own server, is stopped in tearDown, so no Drive files carry
     * over between tests.
     */
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void uploadsTheFileIntoTheBackupFolderAndReturnsOk() throws Exception {
        h.saveAccount();
        Intent intent = Harness.upload(new Intent(h.app, FileProviderActivity.class), 201, h.localFile("tasks.txt", "a;b"))
                .putExtra(TransferRequest.EXTRA + "EDITION", "P");
        FileProviderActivity activity = Robolectric.buildActivity(FileProviderActivity.class, intent).setup().get();

        // await keeps idling the main looper, for up to 60 s, until the activity finishes, so work
        // it posts after setup runs before the result is checked.
        Harness.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(Harness.lines(activity), Harness.lines(activity).contains("timerec-tasks-pro.txt saved to Google Drive."));
        assertEquals("timerec-tasks-pro.txt saved to Google Drive.", ShadowToast.getTextOfLatestToast());

        // Edition P gives three levels: the TimeRecordingPro folder, a backup folder inside it,
        // and the file inside backup. Each find takes the earliest-created match.
        File folder = h.find("name='TimeRecordingPro'");
        assertEquals("fendatix-timeRecording-pro-v1-main", folder.getDescription());
        File backup = h.find("name='backup'");
        assertEquals(folder.getId(), backup.getParents().get(0));
        File file = h.find("name='timerec-tasks-pro.txt'");
        assertEquals(backup.getId(), file.getParents().get(0));
        assertEquals("text/plain", file.getMimeType());
        assertEquals("fendatix-timeRecording-pro-v1-gzip", file.getDescription());
        assertEquals("a;b", h.content(file.getId()));
    }

    @Test
    public void withoutASavedAccountTheChosenOneIsSavedAndUsed() throws Exception {
        Intent intent = Harness.upload(new Intent(h.app, FileProviderActivity.class), 202, h.localFile("workunits.txt", "w"))
                .putExtra(TransferRequest.EXTRA + "EDITION", "F");
        ActivityController<FileProviderActivity> controller = Robolectric.buildActivity(FileProviderActivity.class, intent).setup();
        FileProviderActivity activity = controller.get();
        // With no AccountName stored, setup leaves the activity waiting on an activity it started
        // for result. That intent is taken here and answered with the test account.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(chooser);

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Harness.ACCOUNT));
        Harness.await(activity::isFinishing);
        assertEquals(Harness.ACCOUNT, h.app.getSharedPreferences("TimeRecPlugin3", 0).getString("AccountName", null));
        assertTrue(Harness.lines(activity).startsWith(Harness.ACCOUNT + "\n"));
        File file = h.find("name='timerec-workunits-free.txt'");
        assertEquals("fendatix-timeRecording-free-v1-tasks", file.getDescription());
        // Edition F puts the file straight into the TimeRecording folder, with no backup level.
        assertEquals(h.find("name='TimeRecording'").getId(), file.getParents().get(0));
    }
}
