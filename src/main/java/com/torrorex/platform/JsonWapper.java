package com.torrorex.platform;

import com.google.common.collect.Maps;
import com.torrorex.Conv;

import java.util.Map;

/**
 * A JSON object under construction: a wrapper over an insertion-ordered map.
 */
public class JsonWapper {

    private final Map<String, Object> innerMap = Maps.newLinkedHashMap();

    /**
     * Sets keys and their values, given in turn as key, value, key, value..., and returns this
     * wrapper.
     */
    public JsonWapper set(Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            // With an odd count the last key has no value and this throws
            // ArrayIndexOutOfBoundsException. A repeated key keeps its first position and takes
            // the later value.
            innerMap.put(Conv.NS(keyValues[i]), keyValues[i + 1]);
        }
        return this;
    }

    /**
     * The value under a key, or null.
     */
    public Object get(String key) {
        return innerMap.get(key);
    }

    /**
     * The value under a key as a long; 0 when the key is missing.
     */
    public long asLong(String key) {
        // A null value also gives 0; text that is not a whole number throws NumberFormatException.
        return Conv.NL(innerMap.get(key));
    }

    /**
     * Removes a key and returns its value.
     */
    public Object remove(String key) {
        return innerMap.remove(key);
    }

    /**
     * The live map behind this wrapper, in insertion order.
     */
    public Map<String, Object> getInnerMap() {
        // Writes through this map show in the wrapper, which Histogram.writeToMap relies on.
        return innerMap;
    }
}
