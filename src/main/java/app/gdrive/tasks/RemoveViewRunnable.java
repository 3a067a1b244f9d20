/*
 * Removes the child with the given id from the holder's slot layout if present and does nothing
 * otherwise; as a Runnable it is meant to be posted to the UI thread.
 */
package app.gdrive.tasks;

import ui.UiHolder;

import android.view.View;
import android.widget.LinearLayout;

public final class RemoveViewRunnable implements Runnable {

    public final UiHolder ui;
    public final int viewId;

    public RemoveViewRunnable(UiHolder ui, int viewId) {
        this.ui = ui;
        this.viewId = viewId;
    }

    @Override
    public final void run() {
        UiHolder u = this.ui;
        View progress = ((LinearLayout)u.slot).findViewById(viewId);
        if(progress!=null) {
            ((LinearLayout)u.slot).removeView(progress);
        }
    }
}
