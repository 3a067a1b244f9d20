/*
 * Cookie attribute handler whose kind number chooses the attribute name it reports.
 */
package cookie;

import base.BaseHandler;
import spec.CookieAttributeHandler;

public final class VersionedCookieAttribute extends BaseHandler implements CookieAttributeHandler {
    public final int kind;

    public VersionedCookieAttribute(int kind) {
        super();
        this.kind = kind;
    }

    /**
     * Sets kind 1, the "expires" name, whatever patterns are passed; a null array throws
     * NullPointerException at the clone call.
     */
    public VersionedCookieAttribute(String[] datePatterns) {
        super();
        this.kind = 1;
        // the copy is not kept
        datePatterns.clone();
    }

    @Override
    public final String getAttributeName() {
        // Mapping is 0 comment, 1 expires, 2 max-age, 3 secure, anything else version; for
        // example, kind 2 fails the first two tests and returns "max-age".
        int i = this.kind;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        return "version";
                    }
                    return "secure";
                }
                return "max-age";
            }
            return "expires";
        }
        return "comment";
    }
}
