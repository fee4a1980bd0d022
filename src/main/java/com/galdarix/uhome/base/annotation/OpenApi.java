package com.galdarix.uhome.base.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method of the SDK's public interface.
 */
@Documented
@Target(ElementType.METHOD)
public @interface OpenApi {
}
