/*
 * Abstract step that writes headers for a propagation context, given the HTTP headers and a
 * HeaderSink to write into.
 */
package http;

import propagation.PropagationContext;

import com.google.api.client.http.HttpHeaders;

public abstract class RequestHeaderWriter {
    public abstract void writeHeaders(PropagationContext context, HttpHeaders httpHeaders, HeaderSink headerSink);
}
