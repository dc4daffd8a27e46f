/*
 * Builds one object from the cursor's current row; BaseDao moves the cursor itself, so the reader
 * should only read.
 */
package com.kakao.album.database;

import android.database.Cursor;

public interface RowReader<T> {
	T readRow(Cursor cursor);
}
