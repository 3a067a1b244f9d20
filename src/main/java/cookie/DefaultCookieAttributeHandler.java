/*
 * Subclass that passes both constructor arguments straight to BasicAttributeHandler.
 */
package cookie;

import shared.BasicAttributeHandler;

public final class DefaultCookieAttributeHandler extends BasicAttributeHandler {
    public DefaultCookieAttributeHandler(int i, boolean z) {
        super(i, z);
    }
}
