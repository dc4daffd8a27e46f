/*
 * Base for the DAOs: holds the shared database and EntityMapper and offers generic helpers over
 * them. Query helpers run raw SQL with bound string arguments and turn rows into objects, either
 * by reflection through the mapper for a given class or through a caller's RowReader. Write
 * helpers take the table name and values from the mapper's @Table and @Column data, or from a
 * ValuesWriter with an explicit table. Every helper is final, so subclasses build on them and
 * cannot change them.
 */
package com.kakao.album.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public abstract class BaseDao {
	private static final Logger log = Logger.DATABASE;
	
	/**
	 * This is the same instance AlbumDatabaseService uses for its transactions, so helper calls
	 * join a transaction the service has begun.
	 */
	protected SQLiteDatabase database;
	protected EntityMapper mapper;
	
    protected byte[] keyBytes = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	public BaseDao(SQLiteDatabase database, EntityMapper mapper) {
		this.database = database;
		this.mapper = mapper;
	}

	public final <T> List<T> query(String sql, Class<T> clazz, String... selectionArgs) {
		List<T> list = new ArrayList<T>();
		selectionArgs = BaseDao.copyArgs(selectionArgs);
		Log2.debug(log,"execute sql:[%s]" + sql);
		Log2.verbose(log,"bind value : %s", ArrayUtils.toString(selectionArgs));
		Cursor cursor = database.rawQuery(sql, selectionArgs);
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				T obj = mapper.readRow(cursor, clazz);
				list.add(obj);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Runs the same loop as the class-based query, but rowReader builds each row, so no
	 * annotations are needed.
	 */
	public final <T> List<T> query(String sql, RowReader<T> rowReader, String... selectionArgs) {
		List<T> list = new ArrayList<T>();
		selectionArgs = BaseDao.copyArgs(selectionArgs);
		Log2.debug(log,"execute sql:[%s]" + sql);
		Log2.verbose(log,"bind value : %s", ArrayUtils.toString(selectionArgs));
		Cursor cursor = database.rawQuery(sql, selectionArgs);
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				T obj = rowReader.readRow(cursor);
				list.add(obj);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Maps only the first row and ignores the rest; returns null when there is no row.
	 */
	public final <T> T queryOne(String sql, Class<T> clazz, String... selectionArgs) {
		T result = null;
		selectionArgs = BaseDao.copyArgs(selectionArgs);
		Log2.debug(log,"execute sql:[%s]" + sql);
		Log2.verbose(log,"bind value : %s", ArrayUtils.toString(selectionArgs));
		Cursor cursor = database.rawQuery(sql, selectionArgs);
		try {
			if (cursor.getCount() != 0 && cursor.moveToFirst()) {
				result = mapper.readRow(cursor, clazz);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	public final <T> T queryOne(String sql, RowReader<T> rowReader, String... selectionArgs) {
		T result = null;
		selectionArgs = BaseDao.copyArgs(selectionArgs);
		Log2.debug(log,"execute sql:[%s]" + sql);
		Log2.verbose(log,"bind value : %s", ArrayUtils.toString(selectionArgs));
		Cursor cursor = database.rawQuery(sql, selectionArgs);
		try {
			if (cursor.getCount() != 0 && cursor.moveToFirst()) {
				result =  rowReader.readRow(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public final long insert(Object entity) {
		String tableName = mapper.tableName(entity);
		ContentValues values = mapper.toValues(entity);
		Log2.verbose(log,"execute sql:[insert into %s] %s", tableName, values);
		return database.insert(tableName, null, values);
	}
	
	/**
	 * Uses SQLite REPLACE, so a row with the same primary key or unique value is removed before
	 * the new one is written.
	 */
	public final long replace(Object entity) {
		String tableName = mapper.tableName(entity);
		ContentValues values = mapper.toValues(entity);
		Log2.verbose(log,"execute sql:[replace into %s] %s", tableName, values);
		return database.replace(tableName, null, values);
	}
	
	public final <T> long replace(String tableName, T entity, ValuesWriter<T> valuesWriter) {
		ContentValues values = valuesWriter.toValues(entity);
		Log2.verbose(log,"execute sql:[replace into %s] %s", tableName, values);
		return database.replace(tableName, null, values);
	}
	
	/**
	 * Returns the number of deleted rows.
	 */
	public final int delete(String tableName, String where, String...whereArgs) {
		Log2.verbose(log,"execute sql:[delete from %s where %s ", tableName, where);
		whereArgs = BaseDao.copyArgs(whereArgs);
		return database.delete(tableName, where, whereArgs);
	}
	
	/**
	 * The writer is called with null, so it must build the new values without an entity.
	 */
	public final <T> int update(String tableName, ValuesWriter<T> valuesWriter, String where, String...whereArgs) {
		Log2.verbose(log,"execute sql:[update %s set %s where %s ", tableName, null, where);
		whereArgs = BaseDao.copyArgs(whereArgs);
		return database.update(tableName, valuesWriter.toValues(null), where, whereArgs);
	}
	
	/**
	 * Makes a shallow copy of the bind arguments; null stays null, which binds no arguments.
	 */
	private static String[] copyArgs(String[] src) {
		if(src == null) {
			return null;
		}
		String[] newCopy = new String[src.length];
		for (int i = 0; i < newCopy.length; i++) {
			newCopy[i] = src[i];
		}
		return newCopy;
	}
}
