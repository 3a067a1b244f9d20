/*
 * Minimal name-to-value parameter store; put takes the value before the name.
 */
package params;

public interface ParameterStore {
    Object get(String parameterName);

    ParameterStore put(Object parameterValue, String parameterName);
}
