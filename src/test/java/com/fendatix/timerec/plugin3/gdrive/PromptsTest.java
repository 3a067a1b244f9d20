/*
 * Robolectric tests of the prompts that the transfer screen shows around a transfer: a
 * store-update prompt for an older calling app, and a notification-permission prompt when
 * notifications are off. Each test gets a fresh Harness in setUp and stops it in tearDown.
 * installCaller registers a fake package and its version code in the shadow package manager before
 * an intent names that package through the CALLER extra. The on-screen checks read the last line
 * of the message list, and the pending check reads the action list from ActionHelper.fromIntent
 * directly.
 */
package com.fendatix.timerec.plugin3.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import caller.PromptType;

import com.fendatix.common.postnotification.PostNotificationPermissionActivity;

import harness.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import transfer.ActionHelper;
import transfer.TransferRequest;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * Extra key that carries the calling package name; the same key is used on activity intents
     * and on the bare intents built in pending.
     */
    private static final String CALLER = "com.fendatix.timerecording.CALLED_BY_PKG";
    /**
     * Permission name that is denied or granted through the shadow application to drive the
     * notification prompt.
     */
    private static final String POST = "android.permission.POST_NOTIFICATIONS";
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        h.saveAccount();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Both packageName fields are set and an ApplicationInfo is attached, so the installed package
     * carries its version code together with its application info.
     */
    private void installCaller(String pkg, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(h.app.getPackageManager()).installPackage(info);
    }

    /**
     * Returns null while the message layout has no children, so a poll can call this before any
     * line exists without a cast or index error.
     */
    private static TextView lastLine(FileProviderActivity activity) {
        LinearLayout messages = activity.findViewById(R.id.fileProviderMessage);
        return messages.getChildCount() == 0 ? null : (TextView) messages.getChildAt(messages.getChildCount() - 1);
    }

    /**
     * Builds the expected prompt text: the given string, one space, then the start string.
     */
    private String prompt(int strId) {
        return h.app.getString(strId) + " " + h.app.getString(R.string.start);
    }

    @Test
    public void anOldKnownCallerIsAskedToUpdateInsteadOfTransferring() throws Exception {
        // With the caller at version 77999 and upload code 201, the screen shows the update
        // prompt, stays open and uploads nothing; clicking the prompt opens a market: URI for the
        // caller package.
        installCaller("com.fendatix.timerecording", 77999);
        Intent intent = Harness.upload(new Intent(h.app, FileProviderActivity.class), 201, h.localFile("backup.zip", "z"))
                .putExtra(CALLER, "com.fendatix.timerecording");
        FileProviderActivity activity = Robolectric.buildActivity(FileProviderActivity.class, intent).setup().get();

        TextView line = lastLine(activity);
        assertEquals(prompt(R.string.upgradeNeeded), line.getText().toString());
        assertFalse(activity.isFinishing());
        assertNull(h.find("name='backup.zip'"));
        line.performClick();
        assertEquals("market://details?id=com.fendatix.timerecording", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void afterAnUploadWithoutNotificationsTheScreenAsksAndFinishesOnceAllowed() throws Exception {
        shadowOf(h.app).denyPermissions(POST);
        Intent intent = Harness.upload(new Intent(h.app, FileProviderActivity.class), 204, h.localFile("backup.zip", "z"));
        ActivityController<FileProviderActivity> controller = Robolectric.buildActivity(FileProviderActivity.class, intent).setup();
        FileProviderActivity activity = controller.get();
        String expected = prompt(R.string.backgroundRefresh_request);

        // The prompt is polled for rather than read at once, and the uploaded file must exist when
        // it shows.
        Harness.await(() -> lastLine(activity) != null && expected.equals(lastLine(activity).getText().toString()));
        assertNotNull(h.find("name='backup.zip'"));
        lastLine(activity).performClick();
        assertEquals(PostNotificationPermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A resume while the permission is still denied must leave the screen open.
        controller.pause().resume();
        assertFalse(activity.isFinishing());

        // Once the permission is granted, the next pause and resume is enough to finish the
        // activity.
        shadowOf(h.app).grantPermissions(POST);
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyUpdateActionsOfOldKnownCallersAndMissingNotificationsArePending() {
        // Three packages: the known caller at 77999, its pro variant at 78000, and an unrelated
        // app at version 1.
        installCaller("com.fendatix.timerecording", 77999);
        installCaller("com.fendatix.timerecording.pro", 78000);
        installCaller("com.other.app", 1);
        // Only the old known caller gets APP_UPDATE, and only for codes 201 and 208; code 204, the
        // pro variant, the unrelated app and a null caller all give an empty list while
        // notifications are enabled.
        assertEquals(List.of(PromptType.APP_UPDATE), pending(201, "com.fendatix.timerecording"));
        assertEquals(List.of(PromptType.APP_UPDATE), pending(208, "com.fendatix.timerecording"));
        assertEquals(List.of(), pending(204, "com.fendatix.timerecording"));
        assertEquals(List.of(), pending(201, "com.fendatix.timerecording.pro"));
        assertEquals(List.of(), pending(201, "com.other.app"));
        assertEquals(List.of(), pending(201, null));

        // With notifications off, NOTIFICATION_PERMISSION is added even without a caller; with an
        // old caller it comes after APP_UPDATE.
        shadowOf(h.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(List.of(PromptType.NOTIFICATION_PERMISSION), pending(204, null));
        assertEquals(List.of(PromptType.APP_UPDATE, PromptType.NOTIFICATION_PERMISSION), pending(201, "com.fendatix.timerecording"));
    }

    /**
     * The intent holds only the action code and the caller extra; a null caller is stored as a
     * null string extra.
     */
    private List<PromptType> pending(int code, String caller) {
        Intent intent = new Intent().putExtra(TransferRequest.EXTRA + "ACTION_CODE", code).putExtra(CALLER, caller);
        return ActionHelper.fromIntent(h.app, intent).actions;
    }
}
