/*
 * Handles clicks in the notification-permission flow, and kind decides what happens with the
 * stored activity.
 */
package listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fendatix.common.postnotification.PostNotificationPermissionActivity;

/**
 * Kind 3 opens PostNotificationPermissionActivity; on that screen 0 asks for POST_NOTIFICATIONS,
 * 1 opens the app details and 2 the notification settings.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;

    public ActivityClickListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            // The permission result comes back to the activity with request code 51.
            case 0 -> activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 51);
            // Kinds 1 and 2 need the activity to be a PostNotificationPermissionActivity, or the
            // cast throws.
            case 1 -> ((PostNotificationPermissionActivity) activity).openAppDetails();
            case 2 -> ((PostNotificationPermissionActivity) activity).openNotificationSettings();
            // Every kind other than 0, 1 and 2 lands here, not only 3.
            default -> activity.startActivity(new Intent(activity, PostNotificationPermissionActivity.class));
        }
    }
}
