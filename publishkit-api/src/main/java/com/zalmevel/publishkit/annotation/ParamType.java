/*
 * Runtime-retained marker for parameters and type uses that carries a free-form string value,
 * empty when not given.
 */
package com.zalmevel.publishkit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE_USE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamType {
    String value() default "";
}
