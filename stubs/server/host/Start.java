package host;

// The start (README): Robolectric stands in for the Android device. It starts the Google Drive
// stand-in, points the app at it, opens the launcher screen and prints what the screen shows.

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendatix.info.InfoActivity;

import drive.DriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launcherScreen() throws Exception {
        DriveServer drive = DriveServer.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("TimeRecPlugin3", Context.MODE_PRIVATE).edit()
                .putString("DriveRootUrl", drive.rootUrl()).commit();
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        System.out.println("== " + activity.getTitle() + " (Google Drive stand-in at " + drive.rootUrl() + ")");
        print(activity.getWindow().getDecorView());
        drive.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
