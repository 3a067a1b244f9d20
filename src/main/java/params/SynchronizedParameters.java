package params;

public final class SynchronizedParameters extends MapParameters {
    public SynchronizedParameters() {
    }

    @Override // params.MapParameters, params.ParameterStore
    public final synchronized Object get(String parameterName) {
        return super.get(parameterName);
    }

    @Override // params.MapParameters, java.lang.Object
    public final synchronized Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override // params.MapParameters, params.ParameterStore
    public final synchronized ParameterStore put(Object parameterValue, String parameterName) {
        super.put(parameterValue, parameterName);
        return this;
    }
}
