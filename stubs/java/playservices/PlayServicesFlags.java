package playservices;

// Part of the Google Play services stand-in (README).

import java.util.concurrent.atomic.AtomicBoolean;

public final class PlayServicesFlags {
    /** Read by the transfer screen before it shows the error dialog. */
    public static final AtomicBoolean flag = new AtomicBoolean();
}
