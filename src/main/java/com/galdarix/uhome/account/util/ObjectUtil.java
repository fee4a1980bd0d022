/*
 * Tests whether a value is null or an empty text, collection, map or array.
 */
package com.galdarix.uhome.account.util;

import java.util.Collection;
import java.util.Map;

public class ObjectUtil {

    /**
     * True for null, an empty text, collection, map or array.
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        // Array.getLength works on primitive arrays too, so an empty int[] counts as empty.
        if (o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        // Other types, such as the number 0, are never empty.
        return false;
    }
}
