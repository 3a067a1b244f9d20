/*
 * Typed getters over ParameterStore.get, where a missing or null value yields the caller's
 * default.
 */
package params;

public abstract class AbstractParameters implements ParameterStore {
    public AbstractParameters() {
    }

    public final boolean getBoolean(String parameterName, boolean defaultValue) {
        Object obj = get(parameterName);
        // A stored value of another type throws ClassCastException at this cast.
        return obj == null ? defaultValue : (Boolean) obj;
    }

    public final int getInt(String parameterName, int defaultValue) {
        Object obj = get(parameterName);
        return obj == null ? defaultValue : (Integer) obj;
    }

    public AbstractParameters(int i) {
    }
}
