/*
 * Robolectric tests of each branch of the transfer screen, driven by the intent that starts it and
 * by the harness's fake Drive server and accounts. start runs the full activity setup and returns
 * the activity; buttons, rows and click read the button pane, the info-dialog rows and the popup
 * menu, so the assertions can follow what the user sees. Tests that depend on background work poll
 * with Harness.await, and tests that depend on posted work idle the main looper before asserting.
 */
package com.fendatix.timerec.plugin3.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.api.services.drive.model.File;

import harness.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import playservices.PlayServicesConstants;
import transfer.TransferRequest;

/** The transfer screen's branches: errors, Play services, account chooser, failed transfer, stop, menu. */
@RunWith(RobolectricTestRunner.class)
public class TransferScreenTest {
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
     * Robolectric's setup takes the activity through creation, start and resume, so work that the
     * screen begins in those steps has already been started when this returns.
     */
    private FileProviderActivity start(Intent intent) {
        return Robolectric.buildActivity(FileProviderActivity.class, intent).setup().get();
    }

    private Intent screen() {
        return new Intent(h.app, FileProviderActivity.class);
    }

    /** An upload (code 201, edition P) of tasks.txt that does not exist. */
    private Intent unreadableUpload() {
        // The data URI points at tasks.txt in the external files directory, which the test never
        // creates, so the request carries an error instead of a readable file.
        return screen().putExtra(TransferRequest.EXTRA + "ACTION_CODE", 201)
                .putExtra(TransferRequest.EXTRA + "EDITION", "P")
                .setData(Uri.fromFile(new java.io.File(h.app.getExternalFilesDir(null), "tasks.txt")));
    }

    /**
     * Matches exact text on direct Button children of the button pane only; an empty result lets
     * callers wait on isEmpty, and get(0) throws if no match exists.
     */
    private static List<Button> buttons(FileProviderActivity activity, String text) {
        LinearLayout pane = activity.findViewById(R.id.fileProviderButtonPane);
        List<Button> found = new ArrayList<>();
        for (int i = 0; i < pane.getChildCount(); i++) {
            if (pane.getChildAt(i) instanceof Button && text.contentEquals(((Button) pane.getChildAt(i)).getText())) {
                found.add((Button) pane.getChildAt(i));
            }
        }
        return found;
    }

    /** The rows of the info dialog. */
    private static List<String> rows(AlertDialog dialog) {
        // Assumes the dialog view is a ScrollView holding a single LinearLayout whose children are
        // all TextViews; any other layout fails on the casts.
        LinearLayout panel = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            rows.add(((TextView) panel.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Calls the popup's item listener directly with the item found by id, then idles the main
     * looper so that dialogs, toasts and started activities posted by the handler exist before the
     * caller asserts.
     */
    private static void click(PopupMenu popup, int itemId) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void requestErrorsAreShownAndOkFinishes() {
        // An intent without extras produces a single error line.
        assertEquals("Error: no extras\n", Harness.lines(start(screen())));

        FileProviderActivity unreadable = start(unreadableUpload());
        assertNotNull(unreadable.request.error);
        // The unreadable request shows the unknown-error text, a blank line, the request's own
        // error, a blank line and the hint, all in red, plus an OK button that finishes the
        // screen.
        assertEquals(unreadable.getString(R.string.unknownError) + "\n\n" + unreadable.request.error + "\n\n"
                + unreadable.getString(R.string.unknownHint) + "\n", Harness.lines(unreadable));
        assertEquals(unreadable.getColor(R.color.tr_red), Harness.messages(unreadable).get(0).getCurrentTextColor());
        Button ok = buttons(unreadable, unreadable.getString(R.string.v17_previewmacro_ok)).get(0);
        ok.performClick();
        assertTrue(unreadable.isFinishing());

        // Code 204 with no data URI has nothing to act on and is reported with the code in
        // brackets.
        FileProviderActivity noAction = start(screen().putExtra(TransferRequest.EXTRA + "ACTION_CODE", 204));
        assertEquals("Error: no action found [204]\n", Harness.lines(noAction));
    }

    @Test
    public void playServicesMissingOldOrDisabledShowTheErrorAndTheStoreButton() {
        // Play services are made missing, older than the required version, or installed at a high
        // version but disabled; the loop expects status codes 1, 2 and 3 in that order.
        Runnable[] cases = {
                () -> shadowOf(h.app.getPackageManager()).removePackage("com.google.android.gms"),
                () -> h.installPlayServices(PlayServicesConstants.requiredVersion - 1, true),
                () -> h.installPlayServices(20000000, false),
        };
        for (int code = 1; code <= 3; code++) {
            cases[code - 1].run();
            // The previous dialog is kept so that the check proves a new dialog was shown for this
            // case and not one left over from the last pass.
            Dialog before = ShadowDialog.getLatestDialog();
            FileProviderActivity activity = start(screen().putExtra(TransferRequest.EXTRA + "ACTION_CODE", 204));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("code " + code, dialog != before && dialog.isShowing());
            assertEquals("Google Play Services Error\nStatus Code: " + code + "\n", Harness.lines(activity));
            // With Play services unusable, no activity is started, so neither the account chooser
            // nor a transfer begins.
            assertNull(shadowOf(activity).getNextStartedActivity()); // no account chooser, no transfer

            buttons(activity, "Check «Google Play Services»").get(0).performClick();
            Intent market = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=com.google.android.gms", market.getDataString());
        }
    }

    @Test
    public void cancelledAccountChooserShowsCanceled() throws Exception {
        // This test saves no account, so the screen starts an activity for a result, which is
        // taken to be the account chooser.
        FileProviderActivity activity = start(Harness.upload(screen(), 204, h.localFile("tasks.txt", "a")));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A cancelled result followed by an idle looper leaves only the canceled line and hides
        // the spinner.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.canceled) + "\n", Harness.lines(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fileProviderSpinner).getVisibility());
    }

    @Test
    @Config(shadows = Harness.Reissuing.class)
    public void failedTransferIsReportedAndRestartRunsItAgain() throws Exception {
        h.saveAccount();
        // Both the saved token and the reissued token are revoked, so the first attempt and its
        // retry both fail with HTTP 401.
        h.server.revoke(Harness.TOKEN);
        h.server.revoke(Harness.TOKEN + "-new"); // the retry's new token fails too
        FileProviderActivity activity = start(Harness.upload(screen(), 204, h.localFile("tasks.txt", "a;b"))
                .putExtra(TransferRequest.EXTRA + "EDITION", "P"));
        String restart = activity.getString(R.string.load_from_gdrive_restart);
        // The restart button appears only when the failure is reported, so waiting for it also
        // waits for the report.
        Harness.await(() -> !buttons(activity, restart).isEmpty());

        // Index 1 is the report because index 0 is the account line; the full exception text,
        // starting with the 401 status, is also written to exception.txt in the external files
        // directory.
        TextView report = Harness.messages(activity).get(1);
        String text = report.getText().toString();
        assertTrue(text, text.startsWith("GoogleJsonResponseException: 401") && text.endsWith(" <httpStatus=401>"));
        assertEquals(activity.getColor(R.color.tr_red), report.getCurrentTextColor());
        assertEquals(1, buttons(activity, restart).size());
        java.io.File exception = new java.io.File(h.app.getExternalFilesDir(null), "exception.txt");
        assertTrue(new String(Files.readAllBytes(exception.toPath()), StandardCharsets.UTF_8)
                .contains("GoogleJsonResponseException: 401"));

        // A new account token that is not revoked lets the restart succeed; with edition P,
        // tasks.txt is stored as timerec-tasks-pro.txt.
        h.addAccount("token-2");
        buttons(activity, restart).get(0).performClick();
        Harness.await(activity::isFinishing);
        assertTrue(Harness.lines(activity), Harness.lines(activity).contains("timerec-tasks-pro.txt saved to Google Drive."));
        assertEquals("a;b", h.content(h.find("name='timerec-tasks-pro.txt'").getId()));
    }

    @Test
    public void accountLineAsksToStopAndStopFinishes() {
        h.saveAccount();
        // The unreadable upload is enough here, because the account line is shown even when the
        // request has an error.
        FileProviderActivity activity = start(unreadableUpload());
        TextView account = Harness.messages(activity).get(0);
        assertEquals(Harness.ACCOUNT, account.getText().toString());
        assertTrue(account.isClickable());

        account.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_close_ask_title), shadowOf(dialog).getTitle().toString());
        Button stop = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.stop_loading), stop.getText().toString());
        stop.performClick();
        // Without idling the looper, the finish triggered by the dialog button has not taken
        // effect yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuStopsOpensSettingsAndShowsFileInfo() throws Exception {
        h.saveAccount();
        // The file sits in folder b inside folder a, so the info dialog's path row can be checked
        // against the whole chain.
        File a = h.drive.files().create(new File().setName("a").setMimeType("application/vnd.google-apps.folder")).execute();
        File b = h.drive.files().create(new File().setName("b").setMimeType("application/vnd.google-apps.folder")
                .setParents(Arrays.asList(a.getId()))).execute();
        File file = h.drive.files().create(new File().setName("timerec-tasks-pro.txt").setParents(Arrays.asList(b.getId())))
                .execute();
        FileProviderActivity activity = start(unreadableUpload());
        // Menu items 1 to 4 open the stop dialog, the app-details settings, an activity that
        // cannot be resolved, and the file info dialog.
        activity.findViewById(R.id.fileProviderMenuDots).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();

        click(popup, 1);
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_close_ask_title), shadowOf(stop).getTitle().toString());
        stop.dismiss();

        click(popup, 2);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());

        // With activity checks on, starting an unresolvable intent throws
        // ActivityNotFoundException, and the screen shows that exception in a toast instead of
        // crashing.
        shadowOf(h.app).checkActivities(true);
        click(popup, 3);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("Cannot start activity [android.content.ActivityNotFoundException"));

        click(popup, 4);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // Rows fill in later; the path row ends in an ellipsis until it is resolved, so the wait
        // covers both the row count and the final path.
        Harness.await(() -> rows(info).size() == 5 && !rows(info).get(4).endsWith("…"));
        List<String> rows = rows(info);
        assertEquals("Name: timerec-tasks-pro.txt", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("Created: "));
        assertTrue(rows.get(2), rows.get(2).startsWith("Modified: "));
        assertEquals("Version: 1", rows.get(3));
        assertEquals("Path: My Drive / a / b", rows.get(4));

        // After the file is deleted, the same menu item shows a single error row instead of the
        // five rows.
        h.drive.files().delete(file.getId()).execute();
        click(popup, 4);
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        Harness.await(() -> rows(missing).equals(List.of("java.lang.Exception: File not found.")));
    }

    @Test
    public void errorAfterTheWindowIsGoneBecomesANotification() throws Exception {
        // The revoked token makes the transfer fail after an account is chosen.
        h.server.revoke(Harness.TOKEN);
        FileProviderActivity activity = start(Harness.upload(screen(), 204, h.localFile("tasks.txt", "a")));
        ((ViewGroup) activity.findViewById(R.id.fileProviderMessage)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        // Any message line added after this point throws BadTokenException, as if
                        // the window were gone, so the error has to be reported another way.
                        throw new WindowManager.BadTokenException("window gone");
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        // Returning the account name from the chooser starts the transfer that fails.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Harness.ACCOUNT));

        NotificationManager notifications = (NotificationManager) h.app.getSystemService(NotificationManager.class);
        // The failure ends up as notification id 1 with the exception text as its body.
        Harness.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification failure = shadowOf(notifications).getNotification(1);
        assertEquals("IOException: No token for the account " + Harness.ACCOUNT,
                failure.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
