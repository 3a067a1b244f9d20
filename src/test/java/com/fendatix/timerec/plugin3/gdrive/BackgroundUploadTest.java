/*
 * Tests the upload paths: the broadcast receiver answers 1 and hands the file to WorkManager,
 * which uploads it once a validated network is reported; setup failures such as no saved account
 * or no file URI are notified at once; a caller needing a notification prompt gets 0 and an alert
 * broadcast; and GoogleDriveUploadService uploads when started directly. Drive names come from the
 * local name and the edition extra, tasks.txt with edition F becoming timerec-tasks-free.txt.
 */
package com.fendatix.timerec.plugin3.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import harness.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;

import transfer.TransferRequest;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadTest {
    /**
     * Key of the result extra in the receiver's answer.
     */
    private static final String RESULT = "com.fendatix.timerec.plugin3.gdrive.GOOGLE_DRIVE_UPLOAD";
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    /** Reports a validated network to the connectivity shadow and to every callback, as a device does. */
    private boolean online() {
        ConnectivityManager connectivity = h.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
        return true;
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private Bundle broadcast(Intent intent) {
        return Harness.orderedBroadcast(h.app, intent);
    }

    /**
     * The first posted notification, or null when none is posted; the tests expect at most one.
     */
    private Notification failure() {
        List<Notification> all = shadowOf(h.app.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Wraps the IOException of the Drive query so the check can run inside await lambdas.
     */
    private boolean uploaded(String name) {
        try {
            return h.find("name='" + name + "'") != null;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Intent upload(int code, String name) throws Exception {
        return Harness.upload(new Intent(h.app, GoogleDriveUploadReceiver.class), code, h.localFile(name, "bg"))
                .putExtra(TransferRequest.EXTRA + "EDITION", "F");
    }

    @Test
    public void uploadsThroughWorkManagerAndNotifiesAFailure() throws Exception {
        // WorkManager starts as on a device, through its startup provider
        Robolectric.setupContentProvider(InitializationProvider.class);
        h.saveAccount();
        assertEquals(1, broadcast(upload(205, "tasks.txt")).getInt(RESULT));
        Harness.await(() -> online() && uploaded("timerec-tasks-free.txt"));
        assertEquals("bg", h.content(h.find("name='timerec-tasks-free.txt'").getId()));
        // Exactly one work request carries the tag built from the intent's action code 205.
        assertEquals(1, WorkManager.getInstance(h.app).getWorkInfosByTag("ACTION-205").get().size());
        assertNull(failure());

        // a caller may send the file alone, with no extras
        java.io.File notes = h.localFile("notes.txt", "n");
        // No ACTION_CODE, EDITION or other extras; the Drive name then equals the local name,
        // notes.txt.
        broadcast(new Intent(h.app, GoogleDriveUploadReceiver.class).setData(Uri.fromFile(notes)));
        Harness.await(() -> online() && uploaded("notes.txt"));
        assertNull(failure());

        Intent missing = upload(206, "gone.txt");
        // The file is deleted after the intent is built; the failure appears only once the network
        // is reported, so it comes from the queued work rather than the receiver.
        new java.io.File(h.app.getExternalFilesDir(null), "gone.txt").delete();
        broadcast(missing);
        Harness.await(() -> online() && failure() != null);
        assertTrue(failure().extras.getString(Notification.EXTRA_TEXT).startsWith("FileNotFoundException"));
        assertEquals(h.app.getString(R.string.jobfailed), failure().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void withoutAccountOrUriANotificationTellsWhy() throws Exception {
        assertEquals(1, broadcast(upload(205, "tasks.txt")).getInt(RESULT));
        // Without an account the notification is already posted when the broadcast returns, and
        // the answer is still 1.
        assertEquals(h.app.getString(R.string.warngSettingsTitle), failure().extras.getString(Notification.EXTRA_TEXT));

        h.saveAccount();
        // An action code but no data URI gives this exact text.
        broadcast(new Intent(h.app, GoogleDriveUploadReceiver.class).putExtra(TransferRequest.EXTRA + "ACTION_CODE", 201));
        assertEquals("Exception: No upload file uri, please retry.", failure().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pendingPromptsAnswerZeroAndTellTheCaller() throws Exception {
        h.saveAccount();
        shadowOf(h.app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        Intent intent = upload(205, "tasks.txt")
                .putExtra("com.fendatix.timerecording.CALLED_BY_PKG", "com.fendatix.timerecording")
                .putExtra("com.fendatix.timerecording.CALLED_BY_FEATURE_VERSION_CODE", 78000);
        // With notifications denied and a caller package and feature version given, the receiver
        // answers 0 and starts no service.
        assertEquals(0, broadcast(intent).getInt(RESULT));
        assertTrue(shadowOf(h.app).getNextStartedService() == null);
        Intent alert = shadowOf(h.app).getBroadcastIntents().stream()
                .filter(i -> "com.fendatix.timerecording.PLUGIN_NOTIFICATION_ALERT".equals(i.getAction())).findFirst().get();
        // The alert goes to the caller's PublicServices component and names this app as the
        // sender.
        assertEquals("com.fendatix.timerecording.PublicServices", alert.getComponent().getClassName());
        assertEquals(h.app.getPackageName(), alert.getStringExtra("com.fendatix.timerecording.CALLED_BY_PKG"));
    }

    @Test
    public void theForegroundServiceUploadsToo() throws Exception {
        h.saveAccount();
        // The service path uploads with no network report, unlike the WorkManager path above.
        Robolectric.buildService(GoogleDriveUploadService.class, upload(208, "workunits.txt")).create().startCommand(0, 1);
        Harness.await(() -> uploaded("timerec-workunits-free.txt"));
    }
}
