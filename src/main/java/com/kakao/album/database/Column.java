/*
 * Marks a public entity field as a database column for EntityMapper. Runtime retention lets the
 * mapper read it by reflection, and the two flags leave the field out of writes or out of reads.
 */
package com.kakao.album.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	String name();

	boolean ignoreOnWrite() default false;

	boolean ignoreOnRead() default false;
}
