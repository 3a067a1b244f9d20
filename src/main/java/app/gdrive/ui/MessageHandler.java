/*
 * Applies status messages posted by GdriveStatusPanel.postMessage to the panel's views, on the
 * looper given to the constructor. arg2 requests a side action: -1 hides the spinner and -2 shows
 * a toast. When obj holds text, it is inflated as a message line whose look depends on arg1, and
 * error or kind 5 messages also add buttons to the button pane. If showing fails with
 * BadTokenException, error texts go to ErrorNotice and other messages are dropped.
 */
package app.gdrive.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.errors.ErrorNotice;

import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;
import com.fendatix.timerec.plugin3.gdrive.R;

public final class MessageHandler extends Handler {
    public final GdriveStatusPanel panel;
    public final FileProviderActivity activity;

    public MessageHandler(GdriveStatusPanel panel, Looper looper, FileProviderActivity fileProviderActivity) {
        super(looper);
        this.panel = panel;
        this.activity = fileProviderActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        GdriveStatusPanel panel = this.panel;
        ViewGroup viewGroup = panel.buttonContainer;
        FileProviderActivity context = panel.context;
        LayoutInflater layoutInflater = panel.inflater;
        // arg1 selects the message style, arg2 an additional UI action
        int kind = message.arg1;
        int action = message.arg2;
        // A null obj means only the side action runs and no text line is added.
        CharSequence charSequence = (CharSequence) message.obj;

        FileProviderActivity activity = this.activity;
        try {
            if (action == -1) {
                activity.findViewById(R.id.fileProviderSpinner).setVisibility(View.INVISIBLE);
            } else if (action == -2) {
                Toast.makeText(activity, charSequence, Toast.LENGTH_SHORT).show();
            }
            if (charSequence != null) {
                TextView textView = (TextView) layoutInflater.inflate(R.layout.gdrive_message, null);
                textView.setText(charSequence);
                // Error text (kind 3) is red and selectable so it can be copied. Kind 1 is bold,
                // kind 2 is clickable and offers to stop loading, kind 4 is blue, and other kinds
                // keep the layout's style.
                if (kind == 3) {
                    textView.setTextColor(context.getColor(R.color.tr_red));
                    textView.setTextIsSelectable(true);
                } else {
                    if (kind == 1) {
                        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    } else if (kind == 2) {
                        textView.setOnClickListener(new ActionClickListener(panel, 0));
                        textView.setTextColor(context.getColorStateList(R.color.gdrive_clicktext));
                    } else if (kind == 4) {
                        textView.setTextColor(Color.rgb(0, 143, 223));
                    }
                }
                panel.messageContainer.addView(textView);
                if (kind == 3) {
                    // An error adds the continue button when the panel allows continuing,
                    // otherwise a restart button, added at most once via retryAdded;
                    // addContinueButton has its own once-only guard.
                    if (panel.canContinue) {
                        panel.addContinueButton();
                    } else if (!panel.retryAdded) {
                        panel.retryAdded = true;
                        Button button = (Button) layoutInflater.inflate(R.layout.v10_button, null);
                        button.setText(R.string.load_from_gdrive_restart);
                        button.setOnClickListener(new ActionClickListener(panel, 2));
                        panel.addSpacer();
                        viewGroup.addView(button);
                    }
                } else if (kind == 5) {
                    ActionClickListener actionClickListener = new ActionClickListener(panel, 3);
                    Button button = (Button) layoutInflater.inflate(R.layout.v10_button, null);
                    button.setText("Check «Google Play Services»");
                    button.setOnClickListener(actionClickListener);
                    panel.addSpacer();
                    viewGroup.addView(button);
                }
            }
        } catch (WindowManager.BadTokenException e) {
            // Only error text is shown again after the window is lost; with null text, "internal
            // error" is shown instead.
            if (kind == 3) {
                ErrorNotice.show(activity, charSequence != null ? charSequence.toString() : "internal error");
            }
        }
    }
}
