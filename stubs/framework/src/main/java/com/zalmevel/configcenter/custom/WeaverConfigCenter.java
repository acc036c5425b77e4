package com.zalmevel.configcenter.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the platform's config-center annotation: each source names a properties file
 * (dataId) that {@link WeaverConfigCenterPostProcessor} adds to the environment.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WeaverConfigCenter {

    ConfigProperty[] sources();

    @Retention(RetentionPolicy.RUNTIME)
    @interface ConfigProperty {
        String dataId();

        String group();

        String refresh();
    }
}
