/*
 * Tests the splash screen: three lines with their texts, an underline only on the phrase cloud
 * backup and restore, each line opening its Play Store or help page through ACTION_VIEW, a German
 * page under a de locale, and a toast naming the missing app when nothing can open a link.
 */
package com.fendatix.timerec.plugin3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Clicks the view, takes and removes the intent it started, requires ACTION_VIEW and returns
     * its data URI.
     */
    private static String clicked(SplashActivity activity, int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void showsThreeLinesThatOpenTheirPages() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("\u2022 Time Recording (free)", ((TextView) activity.findViewById(R.id.splashPkgFree)).getText().toString());
        assertEquals("\u2022 Time Recording Pro", ((TextView) activity.findViewById(R.id.splashPkgPro)).getText().toString());
        Spanned backup = (Spanned) ((TextView) activity.findViewById(R.id.splashLinkBackupRestore)).getText();
        assertEquals("This plugin is used by Time Recording for cloud backup and restore.", backup.toString());
        UnderlineSpan[] spans = backup.getSpans(0, backup.length(), UnderlineSpan.class);
        // Exactly one underline span, and its range must cover the phrase only, not the whole
        // sentence.
        assertEquals(1, spans.length);
        assertEquals("cloud backup and restore",
                backup.subSequence(backup.getSpanStart(spans[0]), backup.getSpanEnd(spans[0])).toString());

        assertEquals("market://details?id=com.fendatix.timerecording", clicked(activity, R.id.splashPkgFree));
        assertEquals("market://details?id=com.fendatix.timerecording.pro", clicked(activity, R.id.splashPkgPro));
        assertEquals("https://docs.example/kb/cloud_backup_restore/en.html", clicked(activity, R.id.splashLinkBackupRestore));
    }

    @Test
    @Config(qualifiers = "de")
    public void aGermanLocaleGetsTheGermanHelpPage() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("https://docs.example/kb/cloud_backup_restore/de.html", clicked(activity, R.id.splashLinkBackupRestore));
    }

    @Test
    public void withoutAnAppForALinkAToastSaysSo() {
        // With checkActivities(true) a start fails when no activity resolves, so each click shows
        // a toast instead: the store line and the help link name different apps.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        activity.findViewById(R.id.splashPkgFree).performClick();
        assertEquals("Cannot open Play Store", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.splashLinkBackupRestore).performClick();
        assertEquals("Cannot open browser", ShadowToast.getTextOfLatestToast());
    }
}
