package base;

import com.fendatix.timerec.plugin3.gdrive.GoogleDriveDownloadService;

/** Names the service that a background receiver starts: DOWNLOAD is the download's. */
public final class ServiceTarget {
    public static final ServiceTarget DOWNLOAD = new ServiceTarget(GoogleDriveDownloadService.class);

    public final Class<?> service;

    public ServiceTarget(Class<?> service) {
        this.service = service;
    }
}
