/*
 * HashMap whose get returns a fixed fallback for keys it lacks, and which can drop every entry
 * whose value is null or the empty string.
 */
package de.alnevan.knetapp;

import java.util.Collections;
import java.util.HashMap;

public class DefaultValueMap<K, V> extends HashMap<K, V> {
    private V defaultValue;

    public DefaultValueMap(V inValue) {
        this.defaultValue = inValue;
    }

    public void removeEmptyValues(){
        values().removeAll(Collections.singleton(null));
        values().removeAll(Collections.singleton(""));
    }

    public V get(Object k) {
        return containsKey(k) ? super.get(k) : defaultValue;
    }
}
