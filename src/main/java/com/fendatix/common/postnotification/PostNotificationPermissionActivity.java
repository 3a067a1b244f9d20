/*
 * Builds its screen in code: a vertical layout with three buttons, each below a spacer, for
 * requesting the notification permission, opening the app details page and opening the app's
 * notification settings. onCreate creates the layout and buttons and asks for POST_NOTIFICATIONS
 * if it is not yet granted. updateButtons reads the button fields, so it relies on onCreate having
 * run; it is called from onResume and after each permission result. The activity closes itself
 * once the permission is granted, and the options menu offers the two settings pages as well.
 */
package com.fendatix.common.postnotification;

import notifications.NotificationChecks;

import util.UiUtils;

import listeners.ActivityClickListener;

import app.insets.EdgeToEdgeActivity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendatix.timerec.plugin3.gdrive.R;

/**
 * used to initiate notification permission
 * further actions: app details, notification details
 */
public class PostNotificationPermissionActivity extends EdgeToEdgeActivity {

    /**
     * Self-reference used as the Context for views, string lookups and starting activities.
     */
    public final PostNotificationPermissionActivity context = this;

    public LinearLayout layout;
    public Button enableButton;
    public Button appSettingsButton;
    public Button notificationSettingsButton;

    public final static int NONE = 0;
    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    private final static int MENU_OPEN_APP_DETAILS = 52;
    private final static int MENU_OPEN_NOTIFICATION_DETAILS = 53;

    public PostNotificationPermissionActivity() {
    }

    /**
     * An empty TextView with a minimum height of 50 dp gives a vertical gap; it needs layout to be
     * set already.
     */
    public final void addSpacer() {
        TextView tv = new TextView(context);
        tv.setMinHeight(UiUtils.dpToPx(context, 50));
        layout.addView(tv);
    }

    /**
     * When the permission is granted, the enable button shows a check mark and is disabled
     * together with the app settings button. The notification settings button follows a separate
     * check, so with the permission granted but app notifications turned off it stays enabled
     * while the other two are disabled.
     */
    public final void updateButtons() {
        Context c = context;
        boolean isGranted = NotificationChecks.isPostNotificationGranted(c);
        String enableBtnText = c.getString(R.string.backgroundRefresh_permission)
                + (isGranted ? " \u2713" : "");
        enableButton.setText(enableBtnText);
        boolean not = !isGranted;
        enableButton.setEnabled(not);
        appSettingsButton.setEnabled(not);

        boolean areNotificationsEnabled = NotificationChecks.areAppNotificationsEnabled(c);
        notificationSettingsButton.setEnabled(!areNotificationsEnabled);
    }

    /**
     * Opens the system app details page using a package: data URI; if no activity handles it, a
     * short toast is shown instead of a crash.
     */
    public final void openAppDetails() {
        Context c = context;
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getPackageName()));
        try {
            c.startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            Toast.makeText(c, "Cannot open app details", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The notification settings screen takes the package as the EXTRA_APP_PACKAGE extra rather
     * than as a data URI; on failure it shows the same toast text as openAppDetails.
     */
    public final void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        Context c = context;
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
        try {
            c.startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            Toast.makeText(c, "Cannot open app details", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context c = context;
        layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        // Request Runtime Permission
        addSpacer();
        // The enable button gets no text here; updateButtons sets it, which onResume calls right
        // after onCreate.
        enableButton = new Button(c);
        // Each button passes its own code (0, 1 or 2) to the shared click listener.
        enableButton.setOnClickListener(new ActivityClickListener(this, 0));
        layout.addView(enableButton);

        addSpacer();
        appSettingsButton = new Button(c);
        appSettingsButton.setText(R.string.appDetails);
        appSettingsButton.setOnClickListener(new ActivityClickListener(this, 1));
        layout.addView(appSettingsButton);

        addSpacer();
        notificationSettingsButton = new Button(c);
        notificationSettingsButton.setText(R.string.appNotificationDetails);
        notificationSettingsButton.setOnClickListener(new ActivityClickListener(this, 2));
        layout.addView(notificationSettingsButton);

        // margin
        int m = UiUtils.dpToPx(c, 10);
        layout.setPadding(m, m, m, m);

        // If the permission is already granted, no request is made and the activity stays open
        // showing the button states.
        boolean isGranted = NotificationChecks.isPostNotificationGranted(c);
        if(!isGranted) {
            isGranted = NotificationChecks.isPostNotificationGranted(c);
            if(!isGranted) {
                // The request code 51 is not checked by onRequestPermissionsResult, which handles
                // every result the same way.
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 51);
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_OPEN_APP_DETAILS, 0, R.string.appDetails);
        menu.add(0, MENU_OPEN_NOTIFICATION_DETAILS, 0, R.string.appNotificationDetails);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // No default case: any other item id does nothing and still returns true.
        switch(item.getItemId()) {
            case MENU_OPEN_APP_DETAILS:
                openAppDetails();
                break;
            case MENU_OPEN_NOTIFICATION_DETAILS:
                openNotificationSettings();
        }
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs for any result, whether granted or denied; the activity finishes only when the
        // permission now reads as granted.
        updateButtons();
        if(NotificationChecks.isPostNotificationGranted(context)) {
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshing here picks up changes the user made on the system settings pages opened by
        // the other buttons.
        updateButtons();
    }

}
