/*
 * MapParameters variant whose get, put and clone lock on the instance, so on one object none of
 * them overlaps another.
 */
package params;

public final class SynchronizedParameters extends MapParameters {
    public SynchronizedParameters() {
    }

    @Override
    public final synchronized Object get(String parameterName) {
        return super.get(parameterName);
    }

    @Override
    public final synchronized Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public final synchronized ParameterStore put(Object parameterValue, String parameterName) {
        super.put(parameterValue, parameterName);
        return this;
    }
}
