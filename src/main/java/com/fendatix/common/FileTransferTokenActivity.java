/*
 * Replaces the parent's transfer start with a padded text dialog whose message is a permission
 * alert string, with the short app name put in place of "{appName}". Its positive and negative
 * buttons hand choice codes 1 and 0 to a DialogChoiceListener bound to this activity, so what
 * follows the dialog depends on that listener.
 */
package com.fendatix.common;

import core.DialogChoiceListener;

import util.UiUtils;

import app.insets.EdgeToEdgeDialogBuilder;

import android.widget.TextView;

import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;
import com.fendatix.timerec.plugin3.gdrive.R;

public class FileTransferTokenActivity extends FileProviderActivity {
    public FileTransferTokenActivity() {
    }

    @Override
    public final void startTransfer() {
        String mainTxt = getString(R.string.permission_alert)
                .replace("{appName}", getString(R.string.app_name_short));
        TextView tv = new TextView(this);
        // Ten dp converted to pixels for the current screen density, used on all four sides so the
        // text does not touch the dialog edges.
        int p = UiUtils.dpToPx(this, 10);
        tv.setPadding(p, p, p, p);
        tv.setText(mainTxt);
        new EdgeToEdgeDialogBuilder(this)
                .setTitle(R.string.permission_alert_title)
                .setView(tv)
                .setPositiveButton(R.string.permission_alert_ok, new DialogChoiceListener(1, this))
                .setNegativeButton(R.string.permission_alert_nok, new DialogChoiceListener(0, this))
                .show();
    }
}
