/*
 * Cookie spec that passes its handlers and mode to AbstractCookieSpec and names itself "rfc2965"
 * in toString.
 */
package cookie;

import spec.CookieAttributeHandler;

public final class Rfc2965CookieSpec extends AbstractCookieSpec {
    @Override
    public final String toString() {
        return "rfc2965";
    }

    public Rfc2965CookieSpec(CookieAttributeHandler[] handlers, int mode) {
        super(handlers, mode);
    }
}
