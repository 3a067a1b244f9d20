package core;

import android.content.DialogInterface;

import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;

/** Kind 1 goes on with the transfer; 0 leaves and 2 stops loading, both ending the screen. */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final FileProviderActivity activity;

    public DialogChoiceListener(int kind, FileProviderActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            activity.runTransferFlow();
        } else {
            activity.finish();
        }
    }
}
