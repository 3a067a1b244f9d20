package androidx.activity.result;

import com.fendatix.timerec.plugin3.gdrive.GoogleDriveDownloadService;

/** Names the service that a background receiver starts: c is the download's. */
public final class g_2 {
    public static final g_2 c = new g_2(GoogleDriveDownloadService.class);

    public final Class<?> service;

    public g_2(Class<?> service) {
        this.service = service;
    }
}
