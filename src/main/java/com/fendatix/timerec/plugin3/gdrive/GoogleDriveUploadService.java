/*
 * Upload service that inherits all behaviour from BaseUploadService.
 */
package com.fendatix.timerec.plugin3.gdrive;

import transfer.BaseUploadService;

public class GoogleDriveUploadService extends BaseUploadService {

    public GoogleDriveUploadService() {
    }

}
