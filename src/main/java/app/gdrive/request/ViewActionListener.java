/*
 * Shows a popup menu anchored to the stored view when clicked. The chosen item is handed to a
 * MenuClickListener built from this listener, which gives it access to kind, target and view.
 */
package app.gdrive.request;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import app.gdrive.ui.GdriveStatusPanel;
import app.gdrive.ui.MenuClickListener;

import com.fendatix.timerec.plugin3.gdrive.R;

/** Kind 1: the transfer screen's three-dots menu; target is its GdriveStatusPanel. */
public final class ViewActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final View view;

    public ViewActionListener(int kind, Object target, View view) {
        this.kind = kind;
        this.target = target;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // The kind is not checked here, so target must be a GdriveStatusPanel, or the cast throws
        // ClassCastException.
        PopupMenu popup = new PopupMenu(((GdriveStatusPanel) target).context, view);
        Menu menu = popup.getMenu();
        // Item ids 1 to 4, in display order, are what a click on a menu item carries to tell the
        // choices apart.
        menu.add(0, 1, 0, R.string.stop_loading);
        menu.add(0, 2, 0, R.string.appDetails);
        menu.add(0, 3, 0, R.string.batteryOptimization);
        menu.add(0, 4, 0, R.string.global_info);
        popup.setOnMenuItemClickListener(new MenuClickListener(this));
        popup.show();
    }
}
