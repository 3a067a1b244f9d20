/*
 * Interface with one method that returns an attribute name.
 */
package spec;

public interface CookieAttributeHandler {
    String getAttributeName();
}
