/*
 * Tests that the info screen shows its three lines and that clicking the free-edition line and the
 * help line each start a view of the expected Play Store or help page.
 */
package com.fendatix.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fendatix.timerec.plugin3.gdrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsThreeLinesThatOpenTheirPages() {
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        TextView free = activity.findViewById(R.id.btn1);
        TextView help = activity.findViewById(R.id.btn3);
        assertEquals("\u2022 Get Time Recording", free.getText().toString());
        assertEquals("\u2022 Get Time Recording Pro", ((TextView) activity.findViewById(R.id.btn2)).getText().toString());
        assertEquals("Read about cloud backup and restore", help.getText().toString());

        free.performClick();
        // getNextStartedActivity removes the intent it returns, so the help click's intent is read
        // fresh below; the Pro line is only checked for its text.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.fendatix.timerecording", market.getDataString());
        help.performClick();
        assertEquals("https://help.example/kb025_cloud_backup_restore/en.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
