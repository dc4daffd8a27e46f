/*
 * Maps entity objects to and from SQLite rows by reflection. A class needs a @Table annotation for
 * its table name and @Column annotations on public fields. cacheFields walks the class and its
 * superclasses once, caching a column-name-to-field map and the fields excluded from reads or
 * writes. readRow fills a new instance from the cursor's current row and toValues builds
 * ContentValues from an instance; both convert only String and the Integer, Long, Float, Double
 * and Short types, boxed or primitive.
 */
package com.kakao.album.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class EntityMapper {
	private static final Logger log = Logger.DATABASE;
	
	
	/**
	 * Filled lazily for each class on its first readRow or toValues, and never cleared.
	 */
	private ConcurrentMap<Class<?>, Map<String, Field>> fieldCache;
	private ConcurrentMap<Class<?>, String> tableNames;
	/**
	 * Shared across all classes; membership is by Field, so entries from different classes stay
	 * distinct.
	 */
	private Set<Field> writeIgnored;
	private Set<Field> readIgnored;
	
	public EntityMapper() {
		fieldCache = new ConcurrentHashMap<Class<?>, Map<String, Field>>();
		tableNames =  new ConcurrentHashMap<Class<?>, String>();
		writeIgnored = new HashSet<Field>();
		readIgnored = new HashSet<Field>();
	}

	/**
	 * Needs a public no-argument constructor for newInstance. Every column in the cursor must map
	 * to a cached field, or IllegalStateException is thrown; fields of other types, and fields
	 * flagged ignoreOnRead, keep their default value.
	 */
	public <T> T readRow(Cursor cursor, Class<T> clazz) {
		ensureAnnotated(clazz);

		T instance = null;
		try {
			instance = clazz.newInstance();
		} catch (InstantiationException e) {
			Log2.verbose(log,e.getMessage(), e);
		} catch (IllegalAccessException e) {
			Log2.verbose(log,e.getMessage(), e);
		}

		if (fieldCache.get(clazz) == null) {
			cacheFields(clazz);
		}
		Map<String, Field> fieldMap = fieldCache.get(clazz);

		String[] columnNames = cursor.getColumnNames();

		try {
			for (String columnName : columnNames) {
				int column = cursor.getColumnIndex(columnName);

				Field field = null;
				if ((field = fieldMap.get(columnName)) != null) {
					// An ignored field still counts as mapped, so its column raises no error.
					if(readIgnored.contains(field)) {
						continue;
					}
					
					Class<?> fieldType = field.getType();
					// Each value is read with the cursor getter that matches the field's declared
					// type.
					if (fieldType.equals(String.class)) {
						field.set(instance, cursor.getString(column));
					} else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
						field.set(instance, cursor.getInt(column));
					} else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
						field.set(instance, cursor.getLong(column));
					} else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
						field.set(instance, cursor.getFloat(column));
					} else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
						field.set(instance, cursor.getDouble(column));
					} else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) {
						field.set(instance, cursor.getShort(column));
					}
				} else {
					throw new IllegalStateException("check your class " + clazz.getName() + "'s column annotation value was worng" + "\ncolumn name["
							+ columnName + "] is not exsit");
				}
			}
		} catch (IllegalAccessException ex) {
			Log2.verbose(log,ex.getMessage(), ex);
		}

		return instance;
	}

	/**
	 * Puts one entry for each cached field not flagged ignoreOnWrite; a boxed field holding null
	 * writes a null value.
	 */
	public ContentValues toValues(Object obj) {
		Class<?> clazz = obj.getClass();
		ensureAnnotated(clazz);

		ContentValues results = new ContentValues();
		if (fieldCache.get(clazz) == null) {
			cacheFields(clazz);
		}

		for (Map.Entry<String, Field> entry : fieldCache.get(clazz).entrySet()) {
			String column = entry.getKey();
			Field field = entry.getValue();
			if(writeIgnored.contains(field)) {
				continue;
			}
			
			Class<?> fieldType = field.getType();
			try {
				if (fieldType.equals(String.class)) {
					// The casts pick the ContentValues.put overload; field.get boxes primitive
					// values, so the Integer cast also works for int fields.
					results.put(column, (String) field.get(obj));
				} else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
					results.put(column, (Integer) field.get(obj));
				} else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
					results.put(column, (Long) field.get(obj));
				} else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
					results.put(column, (Float) field.get(obj));
				} else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
					results.put(column, (Double) field.get(obj));
				} else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) {
					results.put(column, (Short) field.get(obj));
				}
			} catch (IllegalAccessException ex) {
				Log2.verbose(log,ex.getMessage(), ex);
			}
		}
		return results;
	}

	private void ensureAnnotated(Class<?> clazz) {
		if (tableNames.get(clazz) == null) {
			Table table = clazz.getAnnotation(Table.class);
			if (table == null) {
				throw new IllegalArgumentException("class must have @Table annotation");
			}
			tableNames.put(clazz, table.name());
		}
	}

	private void cacheFields(Class<?> clazz) {
		Log2.debug(log,"---start making cache for class : " + clazz.getName());
		Map<String, Field> entries = null;
		Class<?> currentClass = clazz;

		while (!Object.class.equals(currentClass)) {
			if (currentClass != null) {
				Log2.debug(log,"current Class : " + currentClass.getName());
			}
			Field[] fields = currentClass.getDeclaredFields();

			if (entries == null) {
				// A class with a superclass gets half again as much room, for inherited fields.
				if (currentClass.getSuperclass().equals(Object.class)) {
					entries = new HashMap<String, Field>(fields.length);
				} else {
					entries = new HashMap<String, Field>(fields.length + fields.length / 2);
				}
			}

			for (Field field : fields) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					// only plain public fields (no other modifiers) are accepted
					if (field.getModifiers() != Modifier.PUBLIC) {
						throw new IllegalStateException("use Column Annotation on public field");
					}

					// Superclasses are visited after the class itself, so a superclass field with
					// the same column name replaces the subclass entry.
					entries.put(column.name(), field);
					if(column.ignoreOnWrite()) {
						writeIgnored.add(field);
					}
					if(column.ignoreOnRead()) {
						readIgnored.add(field);
					}
				}
			}
			currentClass = currentClass.getSuperclass();
		}
		fieldCache.put(clazz, entries);
		Log2.debug(log,"--finish making cache for class : " + clazz.getName());
	}

	/**
	 * The name is resolved from obj's runtime class.
	 */
	public String tableName(Object obj) {
		Class<?> clazz = obj.getClass();
		ensureAnnotated(clazz);
		return tableNames.get(clazz);
	}
}
