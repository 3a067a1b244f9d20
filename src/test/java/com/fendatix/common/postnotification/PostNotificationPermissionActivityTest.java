/*
 * Tests the screen that gets notification posting allowed: with the permission denied it asks at
 * once with request code 51 and finishes only once granted; with the permission granted but
 * notifications switched off it offers only the notification settings; its buttons and menu open
 * the app details or notification settings, and a toast appears when no screen can take the
 * intent.
 */
package com.fendatix.common.postnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostNotificationPermissionActivityTest {
    private static final String POST = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setupActivity runs create, start and resume, so any permission request is already made on
     * return.
     */
    private static PostNotificationPermissionActivity start() {
        return Robolectric.setupActivity(PostNotificationPermissionActivity.class);
    }

    @Test
    public void asksForThePermissionAndFinishesOnceGranted() {
        shadowOf(app).denyPermissions(POST);
        PostNotificationPermissionActivity activity = start();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{POST}, request.requestedPermissions);
        assertEquals(51, request.requestCode);
        assertEquals("Allow notifications", activity.enableButton.getText().toString());
        assertTrue(activity.enableButton.isEnabled());
        assertTrue(activity.appSettingsButton.isEnabled());
        // While the permission is missing, the notification settings button stays disabled.
        assertFalse(activity.notificationSettingsButton.isEnabled());

        activity.onRequestPermissionsResult(51, new String[]{POST}, new int[]{-1});
        // A denied result (-1) leaves the screen open for another try.
        assertFalse(activity.isFinishing());
        // The shadow grant is set before reporting 0, so the permission check and the result array
        // agree.
        shadowOf(app).grantPermissions(POST);
        activity.onRequestPermissionsResult(51, new String[]{POST}, new int[]{0});
        assertTrue(activity.isFinishing());
        // Once granted, the label gains a check mark and both buttons that lead to the permission
        // are disabled.
        assertEquals("Allow notifications \u2713", activity.enableButton.getText().toString());
        assertFalse(activity.enableButton.isEnabled());
        assertFalse(activity.appSettingsButton.isEnabled());
    }

    @Test
    public void grantedButSwitchedOffOffersOnlyTheNotificationSettings() {
        shadowOf(app).grantPermissions(POST);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        PostNotificationPermissionActivity activity = start();
        // Already granted, so no permission request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.enableButton.isEnabled());
        assertFalse(activity.appSettingsButton.isEnabled());
        assertTrue(activity.notificationSettingsButton.isEnabled());
    }

    @Test
    public void buttonsAndMenuOpenTheAppDetailsAndNotificationSettings() {
        shadowOf(app).denyPermissions(POST);
        PostNotificationPermissionActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("App details", menu.getItem(0).getTitle().toString());
        assertEquals("Notification settings", menu.getItem(1).getTitle().toString());

        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // activity started by the click or menu item just before it.
        activity.appSettingsButton.performClick();
        assertAppDetails(shadowOf(activity).getNextStartedActivity());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertAppDetails(shadowOf(activity).getNextStartedActivity());
        activity.notificationSettingsButton.performClick();
        assertNotificationSettings(shadowOf(activity).getNextStartedActivity());
        activity.onOptionsItemSelected(menu.getItem(1));
        assertNotificationSettings(shadowOf(activity).getNextStartedActivity());

        // The enable button asks again with the same request code 51.
        activity.enableButton.performClick();
        assertEquals(51, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    private void assertAppDetails(Intent intent) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    private void assertNotificationSettings(Intent intent) {
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void withoutASettingsScreenAToastSaysSo() {
        shadowOf(app).grantPermissions(POST);
        // checkActivities(true) makes startActivity fail when no installed activity resolves the
        // intent, which drives the toast path.
        shadowOf(app).checkActivities(true);
        PostNotificationPermissionActivity activity = start();
        activity.appSettingsButton.performClick();
        assertEquals("Cannot open app details", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion cannot pass on the first toast.
        ShadowToast.reset();
        activity.openNotificationSettings();
        // The notification settings path shows the same text as the app details path, and is
        // called directly rather than through its button.
        assertEquals("Cannot open app details", ShadowToast.getTextOfLatestToast());
    }
}
