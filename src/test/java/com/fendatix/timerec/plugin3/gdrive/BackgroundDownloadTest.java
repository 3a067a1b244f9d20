/*
 * Tests the download broadcast path: the receiver answers the ordered broadcast with 1 and starts
 * GoogleDriveDownloadService, which writes the Drive file into the app's external files folder and
 * stops itself. Failures show up as notification 1 titled with the jobfailed string. A missing
 * account fails before any service starts, a missing Drive file leaves no local file, and a local
 * file whose passed LAST_MODIFIED matches the remote one is not overwritten.
 */
package com.fendatix.timerec.plugin3.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.api.services.drive.model.File;

import harness.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import transfer.TransferRequest;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    /**
     * The action name doubles as the key of the receiver's result extra.
     */
    private static final String ACTION = "com.fendatix.timerec.plugin3.gdrive.GOOGLE_DRIVE_DOWNLOAD";

    private Harness h;
    private ShadowNotificationManager notifications;
    private java.io.File local;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        notifications = shadowOf(h.app.getSystemService(NotificationManager.class));
        local = new java.io.File(h.app.getExternalFilesDir(null), "tasks.txt");
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** Sends the download broadcast as an ordered one and returns its result extra. */
    private int broadcast(Intent extras) {
        // The default -1 tells a missing result apart from an answer of 0 or 1.
        return Harness.orderedBroadcast(h.app, extras.setAction(ACTION).setPackage(h.app.getPackageName())).getInt(ACTION, -1);
    }

    /** Creates the service the receiver started, as the system would, and waits until it stops itself. */
    private void runStartedService() {
        Intent started = shadowOf(h.app).getNextStartedService();
        assertEquals(GoogleDriveDownloadService.class.getName(), started.getComponent().getClassName());
        // The receiver only starts the service and Robolectric does not run it, so the test builds
        // it from the started intent and delivers one start command.
        GoogleDriveDownloadService service = Robolectric.buildService(GoogleDriveDownloadService.class, started).create().startCommand(0, 1).get();
        Harness.await(shadowOf(service)::isStoppedBySelf);
    }

    private Notification awaitFailure() {
        // The failure may be posted after the broadcast returns, so the test polls for
        // notification id 1.
        Harness.await(() -> notifications.getNotification(1) != null);
        Notification failure = notifications.getNotification(1);
        assertEquals(h.app.getString(R.string.jobfailed), failure.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return failure;
    }

    private String localText() throws Exception {
        return new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsTheFileToTheLocalPath() throws Exception {
        h.saveAccount();
        // A download of local name tasks.txt with no edition extra reads the Drive file
        // timerec-tasks-pro.txt.
        h.driveFile("timerec-tasks-pro.txt", "x;y");

        assertEquals(1, broadcast(Harness.download(new Intent(), "tasks.txt", "tasks.txt")));
        runStartedService();
        assertEquals("x;y", localText());
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void withoutASavedAccountAFailureIsNotifiedAndNoServiceStarts() {
        // The receiver still answers 1 without an account; the failure arrives only as a
        // notification.
        assertEquals(1, broadcast(Harness.download(new Intent(), "tasks.txt", "tasks.txt")));

        Notification failure = awaitFailure();
        assertEquals(h.app.getString(R.string.warngSettingsTitle), failure.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void aMissingFileIsNotifiedAsAFailure() {
        h.saveAccount();

        broadcast(Harness.download(new Intent(), "tasks.txt", "tasks.txt"));
        runStartedService();
        String text = awaitFailure().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("File not found: timerec-tasks-pro.txt"));
        // A failed lookup must leave no local file behind.
        assertFalse(local.exists());
    }

    @Test
    public void anUpToDateLocalFileIsLeftUntouched() throws Exception {
        h.saveAccount();
        File remote = h.driveFile("timerec-tasks-pro.txt", "x;y");
        h.localFile("tasks.txt", "old");

        broadcast(Harness.download(new Intent(), "tasks.txt", "tasks.txt")
                .putExtra(TransferRequest.EXTRA + "LAST_MODIFIED", remote.getModifiedTime().getValue()));
        runStartedService();
        assertEquals("old", localText());
        assertNull(notifications.getNotification(1));
    }
}
