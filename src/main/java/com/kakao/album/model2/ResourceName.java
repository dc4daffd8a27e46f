/*
 * Runtime-retained, class-level annotation that carries one resource name string for a model type.
 */
package com.kakao.album.model2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ResourceName {
    String value();
}
