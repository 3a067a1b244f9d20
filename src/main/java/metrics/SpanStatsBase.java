package metrics;

/** Base of the span statistics settings. */
public abstract class SpanStatsBase {
}
