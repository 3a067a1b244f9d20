package com.fendatix.timerec.plugin3.gdrive;

import androidx.activity.result.g_2;

import base.BaseReceiver;

public class GoogleDriveDownloadReceiver extends BaseReceiver {

	@Override
	public final g_2 getResultContract() {
		return g_2.c;
	}

	@Override
	public final String getActionName() {
		// This fixed action string identifies the download broadcast.
		return "com.fendatix.timerec.plugin3.gdrive.GOOGLE_DRIVE_DOWNLOAD";
	}

}
