/*
 * One class whose int kind field chooses its behavior across several callback interfaces. As a
 * profile-install callback it logs diagnostics and result codes under the "ProfileInstaller" tag,
 * and as a cookie attribute handler it reports the name "version". Kind 11 turns both logging
 * callbacks into no-ops, while every other kind logs. The no-argument constructor sets kind 0 and
 * builds an RFC 2965 cookie spec from ten attribute handlers, one of them a kind-1 instance of
 * this class.
 */
package cookie;

import android.util.Log;

import callback.Listener;
import core.Component;
import profile.DiagnosticsCallback;
import shared.BasicAttributeHandler;
import spec.CookieAttributeHandler;
import spec.CookieSpecProvider;

public final class ProfileInstallerResultHandler implements Listener, Component, CookieSpecProvider, CookieAttributeHandler, DiagnosticsCallback {
    /**
     * Only the value 11 is tested in the switches; any other value takes the logging path.
     */
    public final int kind;

    public ProfileInstallerResultHandler() {
        this.kind = 0;
        ProfileInstallerResultHandler profileInstallerResultHandler = new ProfileInstallerResultHandler(1);
        DefaultCookieAttributeHandler defaultCookieAttributeHandler = new DefaultCookieAttributeHandler(18, false);
        BasicAttributeHandler basicHandler = new BasicAttributeHandler(28, false);
        // Besides this class's "version" handler, the array holds VersionedCookieAttribute kinds
        // 2, 3 and 0 and the date-pattern one, which gets kind 1, so they report max-age, secure,
        // comment and expires.
        new Rfc2965CookieSpec(new CookieAttributeHandler[]{profileInstallerResultHandler, defaultCookieAttributeHandler, basicHandler, new BasicAttributeHandler(29, false), new VersionedCookieAttribute(2), new VersionedCookieAttribute(3), new VersionedCookieAttribute(0), new VersionedCookieAttribute(AbstractCookieSpec.DATE_PATTERNS), new BasicAttributeHandler(26, false), new BasicAttributeHandler(27, false)}, 1);
    }

    private final void noOpCallback(int code, Object data) {
    }

    private final void noOpReset() {
    }

    @Override
    public void onDiagnosticCompressed() {
        switch (this.kind) {
            case 11:
                return;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                return;
        }
    }

    @Override
    public void onResult(int resultCode, Object data) {
        switch (this.kind) {
            case 11:
                return;
            default:
                // Codes with no case, such as 0 or 9, keep this empty string and are logged at
                // debug level with no message text.
                String str = "";
                switch (resultCode) {
                    case 1:
                        str = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        str = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        str = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        str = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        str = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        str = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                }
                // Codes 6 to 8 are the failure results and are logged as errors with data cast to
                // Throwable, so a non-Throwable data value there throws ClassCastException; for
                // other codes data is ignored.
                if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
                    Log.e("ProfileInstaller", str, (Throwable) data);
                    return;
                } else {
                    Log.d("ProfileInstaller", str);
                    return;
                }
        }
    }

    @Override
    public String getAttributeName() {
        return "version";
    }

    public ProfileInstallerResultHandler(int i) {
        this.kind = i;
    }
}
