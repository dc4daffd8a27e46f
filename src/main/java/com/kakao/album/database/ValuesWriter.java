/*
 * Supplies the ContentValues for BaseDao's replace and update; update calls it with null.
 */
package com.kakao.album.database;

import android.content.ContentValues;

public interface ValuesWriter<T> {
	ContentValues toValues(T entity);
}
