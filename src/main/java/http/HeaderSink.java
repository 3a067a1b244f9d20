/*
 * Callback type that stores one header key and value on a given carrier object.
 */
package http;

public abstract class HeaderSink {
    public abstract void put(Object carrier, String key, String value);
}
