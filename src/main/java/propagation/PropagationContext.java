package propagation;

/** The context whose trace headers a RequestHeaderWriter writes. */
public interface PropagationContext {
}
