/*
 * Robolectric tests of the consent step before a file transfer: the activity opens with a dialog,
 * and only its positive button leads to the file appearing on the harness's Drive and a RESULT_OK
 * finish, while the negative button finishes with RESULT_CANCELED and nothing stored.
 */
package com.fendatix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fendatix.timerec.plugin3.gdrive.R;

import harness.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTokenActivityTest {
    private Harness h;
    private FileTransferTokenActivity activity;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        h.saveAccount();
        // The launch intent carries a local file backup.zip with content "z"; setup() runs the
        // activity through create, start and resume, so the dialog is already showing when a test
        // starts.
        Intent intent = Harness.upload(new Intent(h.app, FileTransferTokenActivity.class), 204, h.localFile("backup.zip", "z"));
        activity = Robolectric.buildActivity(FileTransferTokenActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void asksFirstAndAllowingUploads() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("GDrive Plugin wants to transfer files with your Google Drive.",
                ((TextView) Shadows.shadowOf(dialog).getView()).getText().toString());
        assertEquals(h.app.getString(R.string.permission_alert_title), Shadows.shadowOf(dialog).getTitle().toString());
        // Nothing may reach Drive while the question is still open.
        assertNull(h.find("name='backup.zip'"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The transfer runs off the main thread, so the test polls until the activity finishes
        // rather than checking at once.
        Harness.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("z", h.content(h.find("name='backup.zip'").getId()));
    }

    @Test
    public void denyingFinishesWithoutATransfer() throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Only the main looper is drained here; the cancel path needs no polling.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
        assertNull(h.find("name='backup.zip'"));
    }
}
