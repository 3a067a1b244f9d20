/*
 * Declares a service whose result contract is the DOWNLOAD service target.
 */
package com.fendatix.timerec.plugin3.gdrive;

import base.ServiceTarget;

import base.BaseService;

public class GoogleDriveDownloadService extends BaseService {

	@Override
	public final ServiceTarget getResultContract() {
		return ServiceTarget.DOWNLOAD;
	}
}
