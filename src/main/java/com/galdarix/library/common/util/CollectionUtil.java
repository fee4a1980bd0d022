/*
 * Builds new ArrayLists and HashMaps from a possibly null source, treating null as empty and never
 * changing the source.
 */
package com.galdarix.library.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtil {

    /**
     * Predicate used by filterAndConvert; it is called once per element.
     */
    public interface Filter<T> {
        boolean accept(T item);
    }

    /**
     * Both null and an empty collection give true.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * A null list gives an empty one; each element is converted in order.
     */
    public static <S, T> ArrayList<T> convertList(List<S> list, Converter<S, T> converter) {
        ArrayList<T> result = new ArrayList<T>();
        if (list != null) {
            for (S item : list) {
                result.add(converter.convert(item));
            }
        }
        return result;
    }

    /**
     * Converts the elements that the filter accepts.
     */
    public static <S, T> ArrayList<T> filterAndConvert(List<S> list, Filter<S> filter, Converter<S, T> converter) {
        ArrayList<T> result = new ArrayList<T>();
        if (list != null) {
            for (S item : list) {
                // The filter runs first, so the converter is called only for accepted items; with
                // nothing accepted the result is empty.
                if (filter.accept(item)) {
                    result.add(converter.convert(item));
                }
            }
        }
        return result;
    }

    /**
     * Every key is kept and each value converted; the result is a HashMap, so its iteration order
     * need not match the source's.
     */
    public static <S, T> HashMap<String, T> convertMap(Map<String, S> map, Converter<S, T> converter) {
        HashMap<String, T> result = new HashMap<String, T>();
        if (map != null) {
            for (Map.Entry<String, S> entry : map.entrySet()) {
                result.put(entry.getKey(), converter.convert(entry.getValue()));
            }
        }
        return result;
    }
}
