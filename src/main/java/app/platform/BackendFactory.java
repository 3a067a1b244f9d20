package app.platform;

import backend.Backend;
import backend.FallbackBackend;
import modern.ModernBackend;
import util.throwable.ThrowableSuppressionHelper;

public class BackendFactory extends ThrowableSuppressionHelper {

    @Override
    public final Backend createBackend() {
        // the fallback is only used when the SDK level is known and below 34
        if (BuildInfo.sdkVersion != null && BuildInfo.sdkVersion < 34) {
            return new FallbackBackend();
        }
        return new ModernBackend();
    }

}
