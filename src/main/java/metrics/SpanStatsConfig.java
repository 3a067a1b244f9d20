/*
 * Span statistics configuration holding a per-instance set of sampled span names; its static block
 * builds read-only copies of an empty map for latency and error samples.
 */
package metrics;

import app.work.WorkSupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class SpanStatsConfig extends SpanStatsBase {
    public final HashSet sampledSpanNames;

    static {
        // Both maps are fresh HashMap copies of the same empty map, wrapped read-only, and they
        // live only inside this block.
        Map numbersOfLatencySampledSpans = Collections.EMPTY_MAP;
        WorkSupport.requireNonNull(numbersOfLatencySampledSpans, "numbersOfLatencySampledSpans");
        Map numbersOfLatencySampledSpans2 = Collections.unmodifiableMap(new HashMap(numbersOfLatencySampledSpans));
        Map numbersOfErrorSampledSpans = Collections.unmodifiableMap(new HashMap(numbersOfLatencySampledSpans));
        if (numbersOfLatencySampledSpans2 == null) {
            throw new NullPointerException("Null numbersOfLatencySampledSpans");
        } else if (numbersOfErrorSampledSpans == null) {
            throw new NullPointerException("Null numbersOfErrorSampledSpans");
        }
    }

    public SpanStatsConfig() {
        // Each instance starts with its own empty set; HashSet does no locking of its own.
        this.sampledSpanNames = new HashSet();
    }
}
