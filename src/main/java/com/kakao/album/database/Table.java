/*
 * Names the database table of an entity class, kept at runtime for reflection, as Meta and Upload
 * use it.
 */
package com.kakao.album.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	String name();
}
