/*
 * Declares a receiver that gives its base class the DOWNLOAD service target and the Google Drive
 * download action name.
 */
package com.fendatix.timerec.plugin3.gdrive;

import base.ServiceTarget;

import base.BaseReceiver;

public class GoogleDriveDownloadReceiver extends BaseReceiver {

	@Override
	public final ServiceTarget getResultContract() {
		return ServiceTarget.DOWNLOAD;
	}

	@Override
	public final String getActionName() {
		return "com.fendatix.timerec.plugin3.gdrive.GOOGLE_DRIVE_DOWNLOAD";
	}

}
