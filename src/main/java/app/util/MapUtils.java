package app.util;

import java.util.AbstractMap;
import java.util.Map;

public abstract class MapUtils {
    /**
     * Builds a map of exactly three key-value pairs, in argument order.
     */
    public static Map mapOf(Object key1, Object value1, Object key2, Object value2, Object key3, Object value3) {
        Map.Entry[] entryArr = new Map.Entry[]{
                new AbstractMap.SimpleEntry<>(key1, value1),
                new AbstractMap.SimpleEntry<>(key2, value2),
                new AbstractMap.SimpleEntry<>(key3, value3)
        };
        return Map.ofEntries(entryArr);
    }

    /**
     * Builds a map of exactly two key-value pairs.
     */
    public static Map mapOf(Object key1, Object value1, Object key2, Object value2) {
        return Map.ofEntries(new AbstractMap.SimpleEntry<>(key1, value1), new AbstractMap.SimpleEntry<>(key2, value2));
    }
}
