/*
 * Parameter store backed by a ConcurrentHashMap from name to value, whose clone rebuilds the map
 * instead of sharing it.
 */
package params;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MapParameters extends AbstractParameters implements Serializable, Cloneable {
    /**
     * Holds no null keys or values: put ignores a null name and removes the entry on a null value.
     */
    public ConcurrentHashMap values = new ConcurrentHashMap();

    public MapParameters() {
        super(0);
    }

    @Override
    public Object get(String parameterName) {
        return this.values.get(parameterName);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies only the field reference, so a new map is assigned before the entries
        // are copied; without it both objects would share one map. The values themselves are
        // shared between the two.
        MapParameters mapParameters = (MapParameters) super.clone();
        mapParameters.values = new ConcurrentHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) this.values.entrySet()) {
            String key = (String) entry.getKey();
            mapParameters.put(entry.getValue(), key);
        }
        return mapParameters;
    }

    @Override
    public final String toString() {
        return "[parameters=" + this.values + "]";
    }

    @Override
    public ParameterStore put(Object parameterValue, String parameterName) {
        if (parameterName == null) {
            return this;
        }
        if (parameterValue != null) {
            this.values.put(parameterName, parameterValue);
        } else {
            this.values.remove(parameterName);
        }
        return this;
    }
}
