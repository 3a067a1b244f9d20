/*
 * Shows an info screen from a layout resource, turning two of its views into bold bulleted entries
 * that open Play Store listings by package id. A third view becomes a link to a help page in the
 * current language, underlined only on the part of its text that the string resource marks with
 * braces.
 */
package com.fendatix.info;

import links.ExternalLinkListener;

import app.insets.EdgeToEdgeActivity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.fendatix.timerec.plugin3.gdrive.R;

public class InfoActivity extends EdgeToEdgeActivity {

    public final InfoActivity context = this;

    public final void setupInfoItem(int resId, int strId, String pkg) {
        TextView tv = findViewById(resId);
        String txt = "\u2022 " + getString(strId);
        ColorStateList colors = context.getColorStateList(R.color.primary_text_default_material_light);
        // idx is the full text length, so the bold span covers the bullet as well.
        int idx = txt.length();
        tv.setFocusable(true);
        tv.setTextColor(colors);
        SpannableString content = new SpannableString(txt);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(content, TextView.BufferType.SPANNABLE);
        findViewById(resId).setOnClickListener(new ExternalLinkListener(this, "market://details?id=" + pkg, "Cannot open Play Store"));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name_short);
        setContentView(R.layout.info_activity);
        Context c = context;

        setupInfoItem(R.id.btn1, R.string.infoBtn1, "com.fendatix.timerecording");
        setupInfoItem(R.id.btn2, R.string.infoBtn2, "com.fendatix.timerecording.pro");

        TextView tv = findViewById(R.id.btn3);
        StringBuilder buf = new StringBuilder(getString(R.string.infoInfoCloudBackup));
        // The resource text must hold one "{" before one "}". For "See {help} page", idx1 is 4 and
        // idx2 is 9. Deleting "{" moves "}" to 8, which delete(8, 9) removes, leaving "See help
        // page" with an underline from 4 to idx3 = 8, that is over "help". If a brace is missing,
        // indexOf gives -1 and delete throws.
        int idx1 = buf.indexOf("{");
        int idx2 = buf.indexOf("}");
        buf.delete(idx1, idx1 + 1);
        buf.delete(idx2 -1, idx2);
        String txt = buf.toString();
        ColorStateList colors = c.getColorStateList(R.color.primary_text_default_material_light);
        int idx3 = idx2 - 1;
        tv.setFocusable(true);
        tv.setTextColor(colors);
        SpannableString content = new SpannableString(txt);
        content.setSpan(new UnderlineSpan(), idx1, idx3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(content, TextView.BufferType.SPANNABLE);

        String urlBase = "https://help.example/kb025_cloud_backup_restore/{helpLanguage}.html";
        // The {helpLanguage} placeholder is filled from a localized string resource, so each
        // locale opens its own help page.
        urlBase = urlBase.replace("{helpLanguage}", c.getString(R.string.helpLanguage));
        tv.setOnClickListener(new ExternalLinkListener(this, urlBase, "Cannot open browser"));

    }

}
