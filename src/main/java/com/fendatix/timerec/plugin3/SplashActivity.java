/*
 * Builds a splash screen with three clickable text lines: two bulleted, fully bold labels that
 * point to Play Store detail pages, and one label whose brace-marked part is underlined and points
 * to a help page chosen by language. onCreate sets the content view first, because every link is
 * found by id in that inflated layout. Each click is handled by an ExternalLinkListener given the
 * target URL and an error text.
 */
package com.fendatix.timerec.plugin3;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.util.Locale;

import links.ExternalLinkListener;

public class SplashActivity extends Activity {
	
	public final SplashActivity activity = this;

	public final void bindPlayStoreLink(int resLinkId, int resLabelId, String packageName) {
		TextView tv = findViewById(resLinkId);
		final String label = "\u2022 "+getString(resLabelId);
		ColorStateList linkColor = activity.getResources().getColorStateList(R.color.splash_linked_text);

		// full label
		int boldFrom = 0;
		// The bold span runs from 0 to the label's length, so it also covers the bullet prefix.
		int boldTo = label.length();

		tv.setFocusable(true);
		tv.setTextColor(linkColor);

		SpannableString ss = new SpannableString(label);
		StyleSpan fullBold = new StyleSpan(Typeface.BOLD);
		ss.setSpan(fullBold, boldFrom, boldTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss, TextView.BufferType.SPANNABLE);
		
		String url = "market://details?id={pkg}";
		// The package name fills the placeholder, giving a market: URI for that app's details
		// page.
		url = url.replace("{pkg}", packageName);
		tv.setOnClickListener(new ExternalLinkListener(this, url, "Cannot open Play Store"));
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);
		setContentView(R.layout.splash_activity);
		
		this.bindPlayStoreLink(R.id.splashPkgFree, R.string.splashTimeRecordingFree, "com.fendatix.timerecording");
		this.bindPlayStoreLink(R.id.splashPkgPro, R.string.splashTimeRecordingPro, "com.fendatix.timerecording.pro");
				
		// Cloud backup/restore -----------------------------------
		TextView tvB = findViewById(R.id.splashLinkBackupRestore);
		final StringBuilder labelB = new StringBuilder(getString(R.string.splashBackupRestore));
		
		// text between "{" and "}" gets underlined, the braces are removed
		int boldFrom = labelB.indexOf("{");
		// The index is reduced by one because deleting the "{" shifts the "}" one place left. For
		// "a {bc} d", "{" is at 2 and "}" at 5, so boldTo is 4; after both deletes the text is "a
		// bc d" and 2..4 covers "bc". Both braces must be present with "{" first; a missing one
		// yields -1 and the delete calls fail.
		int boldTo = labelB.indexOf("}")-1;
		
		labelB.delete(boldFrom, boldFrom+1);
		labelB.delete(boldTo, boldTo+1);
		final String nolabel = labelB.toString();
		ColorStateList linkColorB = activity.getResources().getColorStateList(R.color.splash_linked_text);

		tvB.setFocusable(true);
		tvB.setTextColor(linkColorB);
		SpannableString sb = new SpannableString(nolabel);
		sb.setSpan(new UnderlineSpan(), boldFrom, boldTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvB.setText(sb, TextView.BufferType.SPANNABLE);
		
		// Only a default language of "de" gets the German page; every other locale gets the
		// English one.
		final String urlBackupRestore = "de".equals(Locale.getDefault().getLanguage())
				?"https://docs.example/kb/cloud_backup_restore/de.html"
				:"https://docs.example/kb/cloud_backup_restore/en.html";
		
		tvB.setOnClickListener(new ExternalLinkListener(this, urlBackupRestore, "Cannot open browser"));
	}	

	

}
