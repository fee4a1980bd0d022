/*
 * Single-method mapping from S to T that CollectionUtil applies to each element or value.
 */
package com.galdarix.library.common.util;

public interface Converter<S, T> {
    T convert(S source);
}
