/*
 * Tests the download screen FileProviderActivity: it fetches the Drive file into the requested
 * local path, finishes with RESULT_OK and returns a content URI from the app's FileProvider
 * together with the absolute path and the remote modified time. Read access goes to a fixed list
 * of package names, or only to TARGET_PACKAGE when given; a path outside the provider roots is
 * served through a copy in the cache folder; a token revoked mid-transfer still ends in success;
 * and a missing file shows a red message and a restart button.
 */
package com.fendatix.timerec.plugin3.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.api.services.drive.model.File;

import drive.DriveServer;

import harness.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import transfer.TransferRequest;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    /**
     * Prefix of the result extras FNAME_ABS and LAST_MODIFIED_DATE.
     */
    private static final String RESULT = "com.fendatix.timerec.plugin3.gdrive.";
    /**
     * Authority of the FileProvider whose URIs the screen returns.
     */
    private static final String AUTHORITY = "com.fendatix.timerec.plugin3.gdrive.fileprovider";

    /**
     * Records the read grants: Robolectric 4.18.1 sends grantUriPermission to a null IActivityManager
     * proxy (ShadowActivityManager.getService) and keeps no record of it.
     */
    public static class GrantRecordingActivity extends FileProviderActivity {
        /**
         * Each grant as package, URI and mode flags joined by spaces, in call order.
         */
        final List<String> grants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            grants.add(toPackage + " " + uri + " " + modeFlags);
        }
    }

    /**
     * The token expires between the file's lookup and the fetch of its content: the server revokes it
     * when the transfer thread builds its second Drive client, the one that fetches the content.
     */
    public static class ExpiringTokenActivity extends FileProviderActivity {
        static DriveServer server;
        /**
         * Counts getSharedPreferences calls from transfer threads; only the second one triggers
         * the revoke.
         */
        int clients;

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // Only threads named transfer- count, so the main thread's preference reads never
            // trigger the revoke.
            if (Thread.currentThread().getName().startsWith("transfer-") && ++clients == 2) {
                server.revoke(Harness.TOKEN);
            }
            return super.getSharedPreferences(name, mode);
        }
    }

    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        h.saveAccount();
        // androidx FileProvider caches its roots statically, and each test has other data folders
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private GrantRecordingActivity download(Intent intent) {
        // setup() returns once resumed while the transfer still runs, so the helper polls for the
        // finish and then requires RESULT_OK.
        GrantRecordingActivity activity = Robolectric.buildActivity(GrantRecordingActivity.class, intent).setup().get();
        Harness.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return activity;
    }

    /**
     * The content behind uri, read through the app's ContentResolver (Robolectric installs the
     * manifest's provider on first use). The descriptor is closed by the JDK: closing it through
     * ParcelFileDescriptor makes Robolectric reflect into java.io.FileDescriptor, which JDK 17
     * refuses without --add-opens java.base/java.io=ALL-UNNAMED.
     */
    private String read(Uri uri) throws Exception {
        ParcelFileDescriptor pfd = h.app.getContentResolver().openFileDescriptor(uri, "r");
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(java.io.File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsTheFileAndReturnsAReadableUriGrantedToEveryVariant() throws Exception {
        File remote = h.driveFile("timerec-tasks-pro.txt", "x;y");
        GrantRecordingActivity activity = download(Harness.download(new Intent(h.app, GrantRecordingActivity.class), "tasks.txt", "tasks.txt"));

        java.io.File local = new java.io.File(h.app.getExternalFilesDir(null), "tasks.txt");
        assertEquals("x;y", text(local));
        Intent result = shadowOf(activity).getResultIntent();
        // FNAME_ABS carries the local file's absolute path and LAST_MODIFIED_DATE the Drive file's
        // modified time in milliseconds.
        assertEquals(local.getAbsolutePath(), result.getStringExtra(RESULT + "FNAME_ABS"));
        assertEquals(remote.getModifiedTime().getValue(), result.getLongExtra(RESULT + "LAST_MODIFIED_DATE", 0));
        Uri uri = result.getData();
        // The file in the external files folder maps to the provider's external root.
        assertEquals("content://" + AUTHORITY + "/external/tasks.txt", uri.toString());
        assertEquals("x;y", read(uri));

        List<String> expected = new ArrayList<>();
        for (String variant : new String[]{"", ".pro", ".i18n", ".i18n.pro"}) {
            // Mode 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION; the four base package variants come
            // first, then pkg1 to pkg15, 19 grants in this order.
            expected.add("com.fendatix.timerecording" + variant + " " + uri + " 1");
        }
        for (int n = 1; n <= 15; n++) {
            expected.add("com.fendatix.timerecording.pkg" + n + " " + uri + " 1");
        }
        assertEquals(expected, activity.grants);
    }

    @Test
    public void grantsReadAccessOnlyToTheTargetPackage() throws Exception {
        h.driveFile("timerec-tasks-pro.txt", "x;y");
        GrantRecordingActivity activity = download(Harness.download(new Intent(h.app, GrantRecordingActivity.class), "tasks.txt", "tasks.txt")
                .putExtra(TransferRequest.EXTRA + "TARGET_PACKAGE", "org.example.reader"));

        // A TARGET_PACKAGE extra replaces the whole list with that one package.
        assertEquals(List.of("org.example.reader " + shadowOf(activity).getResultIntent().getData() + " 1"), activity.grants);
    }

    @Test
    public void aPathOutsideTheProviderIsSharedAsAFreshCopyInTheCache() throws Exception {
        h.driveFile("timerec-tasks-pro.txt", "x;y");
        java.io.File old = new java.io.File(h.app.getCacheDir(), "old.txt");
        // A stale file placed in the cache beforehand, to show the cache is emptied before the
        // copy.
        Files.write(old.toPath(), new byte[]{1});
        // getDir gives a folder under the app's data dir that the provider does not serve, as the
        // cache URI below shows.
        java.io.File outside = new java.io.File(h.app.getDir("outside", 0), "tasks.txt");
        GrantRecordingActivity activity = download(Harness.download(new Intent(h.app, GrantRecordingActivity.class), "tasks.txt", outside.getAbsolutePath()));

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(outside.getAbsolutePath(), result.getStringExtra(RESULT + "FNAME_ABS"));
        assertEquals("x;y", text(outside));
        // The returned URI points at a copy named after the file in the cache root, while
        // FNAME_ABS still gives the requested path.
        assertEquals("content://" + AUTHORITY + "/cache/tasks.txt", result.getData().toString());
        assertEquals("x;y", text(new java.io.File(h.app.getCacheDir(), "tasks.txt")));
        assertEquals("x;y", read(result.getData()));
        // The earlier cache content is gone, so stale files do not survive the copy.
        assertFalse(old.exists());
    }

    @Test
    @Config(shadows = Harness.Reissuing.class)
    public void aTokenRejectedAtTheContentIsRenewedAndTheDownloadRunsAgain() throws Exception {
        h.driveFile("timerec-tasks-pro.txt", "x;y");
        // Set before the activity is built, since the override reads it on the transfer thread.
        ExpiringTokenActivity.server = h.server;
        FileProviderActivity activity = Robolectric.buildActivity(ExpiringTokenActivity.class,
                Harness.download(new Intent(h.app, ExpiringTokenActivity.class), "tasks.txt", "tasks.txt")).setup().get();
        Harness.await(activity::isFinishing);

        // Success here shows the transfer recovered from the token revoked before the content
        // fetch.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("x;y", text(new java.io.File(h.app.getExternalFilesDir(null), "tasks.txt")));
    }

    @Test
    public void aMissingFileIsReportedInRedWithARestartButton() throws Exception {
        FileProviderActivity activity = Robolectric.buildActivity(FileProviderActivity.class,
                Harness.download(new Intent(h.app, FileProviderActivity.class), "tasks.txt", "tasks.txt")).setup().get();
        LinearLayout messages = activity.findViewById(R.id.fileProviderMessage);
        // Polling retryAdded waits for the restart button; the error row is checked only after
        // that.
        Harness.await(() -> activity.statusHelper.retryAdded);

        // The error is the last row of the message layout and is drawn in tr_red.
        TextView last = (TextView) messages.getChildAt(messages.getChildCount() - 1);
        assertEquals("File not found: timerec-tasks-pro.txt", last.getText().toString());
        assertEquals(h.app.getColor(R.color.tr_red), last.getCurrentTextColor());
        LinearLayout buttons = activity.findViewById(R.id.fileProviderButtonPane);
        // The restart button is appended as the last child of the button pane.
        Button restart = (Button) buttons.getChildAt(buttons.getChildCount() - 1);
        assertEquals(h.app.getString(R.string.load_from_gdrive_restart), restart.getText().toString());
        // On failure the screen stays open and no local file is written.
        assertFalse(activity.isFinishing());
        assertFalse(new java.io.File(h.app.getExternalFilesDir(null), "tasks.txt").exists());
    }
}
