/*
 * When run, appends a TextView with the given id and text to the holder's slot. Because it changes
 * the view tree, it has to run on the UI thread.
 */
package notices;

import android.widget.LinearLayout;
import android.widget.TextView;

import ui.UiHolder;

/** Adds a line with the given id to the holder's slot. */
public final class NoticeAction implements Runnable {
    public final UiHolder ui;
    public final String text;
    public final int viewId;

    public NoticeAction(UiHolder ui, String text, int viewId) {
        this.ui = ui;
        this.text = text;
        this.viewId = viewId;
    }

    @Override
    public void run() {
        // The slot must be a LinearLayout, or the cast throws.
        LinearLayout slot = (LinearLayout) ui.slot;
        TextView line = new TextView(slot.getContext());
        // The id lets the added line be found later by id.
        line.setId(viewId);
        line.setText(text);
        slot.addView(line);
    }
}
