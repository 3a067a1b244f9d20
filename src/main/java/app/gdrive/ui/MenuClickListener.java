/*
 * Handles the status panel's overflow menu, whose items are told apart by numeric id: 1 asks to
 * stop loading, 2 opens this app's system details page, 3 opens battery optimization settings, and
 * 4 shows folder information in a dialog. The panel comes from the host listener's target.
 */
package app.gdrive.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Toast;

import app.gdrive.request.ViewActionListener;
import app.gdrive.tasks.FolderInfoTask;
import app.gdrive.tasks.TaskRunnable;
import app.insets.EdgeToEdgeDialogBuilder;

import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;
import com.fendatix.timerec.plugin3.gdrive.R;

import ui.UiHolder;

import util.UiUtils;

public final class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final ViewActionListener host;

    public MenuClickListener(ViewActionListener host) {
        this.host = host;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // The cast assumes the host listener was built with a GdriveStatusPanel as its target.
        GdriveStatusPanel panel = (GdriveStatusPanel) host.target;
        int itemId = menuItem.getItemId();
        if (itemId == 1) {
            GdriveStatusPanel.showConfirmDialog(panel);
        } else if (itemId == 3) {
            Context context = panel.context;
            // A failed launch, for example when no activity handles the settings action, is
            // reported in a short toast instead of propagating.
            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, "Cannot start activity [" + e + "]", Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == 2) {
            Context context = panel.context;
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            // The "package:" URI selects this app's own page in the system settings.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } else if (itemId == 4) {
            FileProviderActivity fileProviderActivity = panel.activity;
            UiHolder infoPanel = new UiHolder(fileProviderActivity, fileProviderActivity.request);
            int padding = UiUtils.dpToPx(fileProviderActivity, 8.0f);
            infoPanel.slot = new LinearLayout(fileProviderActivity);
            ((LinearLayout) infoPanel.slot).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) infoPanel.slot).setPadding(padding, padding, padding, padding);
            ScrollView scrollView = new ScrollView(fileProviderActivity);
            scrollView.addView((LinearLayout) infoPanel.slot);
            // The dialog is shown before any row exists. Rows added later to the slot layout still
            // appear, because the slot is already part of the dialog's view.
            new EdgeToEdgeDialogBuilder(fileProviderActivity).setTitle(R.string.global_info).setView(scrollView).setPositiveButton(R.string.v17_previewmacro_ok, null).show();
            // A placeholder row shows "…" until the folder information arrives.
            infoPanel.addRow("…", R.string.global_info);
            FolderInfoTask folderInfoTask = new FolderInfoTask(fileProviderActivity, fileProviderActivity.request, infoPanel);
            // Folder information is gathered on a new background thread, with the task passed to
            // TaskRunnable under code 5.
            new Thread(new TaskRunnable(5, folderInfoTask)).start();
        }
        // Returns true for every id, including unknown ones, so the click always counts as
        // handled.
        return true;
    }
}
