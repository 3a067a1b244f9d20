/*
 * Attribute handler that reports the name "domain" and otherwise relies on BasicAttributeHandler
 * with its two constructor arguments.
 */
package cookie;

import shared.BasicAttributeHandler;

public final class DomainAttributeHandler extends BasicAttributeHandler {
    @Override // shared.BasicAttributeHandler, spec.CookieAttributeHandler
    public final String getAttributeName() {
        return "domain";
    }

    public DomainAttributeHandler(int i, boolean z) {
        super(i, z);
    }
}
