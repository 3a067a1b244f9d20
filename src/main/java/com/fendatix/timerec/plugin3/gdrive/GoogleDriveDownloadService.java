package com.fendatix.timerec.plugin3.gdrive;

import androidx.activity.result.g_2;

import base.BaseService;

public class GoogleDriveDownloadService extends BaseService {

	@Override
	public final g_2 getResultContract() {
		return g_2.c;
	}
}
