/*
 * Keeps cookie attribute handlers in a map keyed by each handler's attribute name.
 */
package cookie;

import spec.CookieAttributeHandler;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CookieAttributes {
    public final AbstractMap attributes;

    public CookieAttributes(CookieAttributeHandler... handlers) {
        this.attributes = new ConcurrentHashMap(handlers.length);
        for (CookieAttributeHandler handler : handlers) {
            // Handlers sharing a name overwrite earlier ones, so the last in the argument list
            // wins; a null name makes ConcurrentHashMap throw.
            this.attributes.put(handler.getAttributeName(), handler);
        }
    }

    public CookieAttributes() {
        this.attributes = new LinkedHashMap();
    }
}
