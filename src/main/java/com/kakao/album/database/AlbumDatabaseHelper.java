/*
 * Creates and migrates the app's SQLite file. onCreate builds the favorite_users, meta and upload
 * tables with their indexes, and onUpgrade brings an older file up to the current schema. A
 * one-row schema_migrations table holds the migration level, which writeVersion always sets to 5.
 * onUpgrade reads that level to choose where in the chain of migrateVer3, migrateVer4 and
 * migrateVer5 to start, and runs the chosen steps in one transaction. The migrations recompute
 * each meta row's md5 key through Meta.buildMd5 and fill in added columns, and hasColumn lets each
 * ALTER TABLE run only while the column is still missing.
 */
package com.kakao.album.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.kakao.album.util.MediaMetaUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.HashMap;
import java.util.Map;

public final class AlbumDatabaseHelper extends SQLiteOpenHelper {
	private static final Logger log = Logger.DATABASE;

	/**
	 * Kept for migrateVer4, which needs it to look up thumbnail paths.
	 */
	private final Context context;

	public AlbumDatabaseHelper(Context context) {
		// The file name and schema version 5 are fixed; the framework calls onCreate for a new
		// file and onUpgrade when the stored version is lower than 5.
		super(context, "kakao-album.db", null, 5);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		Log2.info(log,"kakao-album.db is not exist. create database~");

		// execSQL runs a single statement, so each statement gets its own call

		// create favorite_users table
		sqLiteDatabase.execSQL("CREATE TABLE favorite_users (id INTEGER, service_type TEXT, created_date DATE default CURRENT_DATE, PRIMARY KEY (service_type, id));");
		sqLiteDatabase.execSQL("CREATE INDEX favorite_users_idx ON favorite_users(service_type, id);");

		// create meta table
		sqLiteDatabase.execSQL("CREATE TABLE meta (id INTEGER, md5 TEXT PRIMARY KEY, date_taken INTEGER, date_modified INTEGER, date_added INTEGER, path TEXT, thumbnail_path TEXT, size INTEGER, latitude TEXT, longitude TEXT, uploaded INTEGER, image_upload_count INTEGER, day_taken TEXT, mime TEXT);");
		sqLiteDatabase.execSQL("CREATE INDEX meta_added_date_idx ON meta(date_added DESC);");
		sqLiteDatabase.execSQL("CREATE INDEX meta_date_idx ON meta(day_taken , date_taken DESC);");

		// create upload table
		sqLiteDatabase.execSQL("CREATE TABLE upload (id INTEGER PRIMARY KEY, filename TEXT, checksum TEXT, deviceUuid TEXT, timestamp INTEGER, thumbnail_path TEXT, latitude TEXT, longitude TEXT, uploaded INTEGER, albumid INTEGER, insert_type INTEGER, deleted INTEGER);");
		sqLiteDatabase.execSQL("CREATE INDEX upload_idx1 ON upload(checksum, albumid);");
		sqLiteDatabase.execSQL("CREATE INDEX upload_idx2 ON upload(uploaded);");
		
		// schema_migrations
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS schema_migrations ('version' TEXT NOT NULL)");
		
		// A fresh file records level 5 directly, so a later onUpgrade finds no migration step to
		// run.
		writeVersion(sqLiteDatabase);
		
		Log2.info(log,"created database : kakao-album.db");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every migration runs inside this one transaction; setTransactionSuccessful is reached
		// only if no exception escapes, so a failing step rolls back all migration work.
		db.beginTransaction();

		// -1 is kept when schema_migrations has no row, for example when the statement below has
		// just created it.
		int oldMigrationVersion = -1;

		try {
			Log2.verbose("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			String schemaCreate = "CREATE TABLE IF NOT EXISTS schema_migrations ('version' TEXT NOT NULL)";
			db.execSQL(schemaCreate);
			// Only the first row is read (limit "1"), and writeVersion keeps the table to a single
			// row.
			Cursor cursor = db.query("schema_migrations", null, null, null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				// The level sits in a TEXT column and is read back as an int.
				oldMigrationVersion = cursor.getInt(cursor.getColumnIndex("version"));
			}
			cursor.close();

			Log2.info("oldMigrationVersion %d    oldVersion %d   newVersion %d", oldMigrationVersion, oldVersion, newVersion);

			// At level 5 or above nothing is changed and writeVersion is not called.
			if (oldMigrationVersion >= 5) {
				Log2.verbose("database migration is not needed");
			} else {
				// The cases have no break until the last one, so -1, 1 and 2 run migrateVer3,
				// migrateVer4 and migrateVer5; 3 runs the last two; 4 runs only migrateVer5. Any
				// other value below 5, such as 0, runs no step but still gets level 5 written
				// below.
				switch (oldMigrationVersion) {
					case -1:
					case 1:
					case 2: {
						migrateVer3(db);
					}
					case 3: {
						migrateVer4(db);
					}
					case 4: {
						migrateVer5(db);
					}
						break;
					default:
						break;
				}
				writeVersion(db);
				Log2.info("Upgraded from %s to %s", oldVersion, newVersion);
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			// SQLiteException, including SQLiteConstraintException from a migration, is passed on
			// unchanged; the finally block then ends the transaction without marking it
			// successful.
			throw ex;
		} finally {
			db.endTransaction();
		}
	
		if (newVersion > oldVersion) {
			Log2.info(log,"Upgrading database kakao-album.db from " + oldVersion + " to " + newVersion + ". Which will destroy old data.");
		}
	}

	private static void writeVersion(SQLiteDatabase db) {
		// Clearing first means the table always holds exactly one level row, which is what
		// onUpgrade reads with its limit of one.
		db.delete("schema_migrations", null, null); // delete all

		ContentValues values = new ContentValues(1);
		// The stored level is always 5, whatever version the helper was opened with.
		values.put("version", 5);
		db.insert("schema_migrations", null, values);
	}

	/**
	 * Adds the mime column when it is missing, then rewrites the md5 key of every meta row from
	 * its date_taken, size and path, matching each row by its old md5 and id. mime is set to
	 * image/jpeg on every row only when this call added the column.
	 */
	private static void migrateVer3(SQLiteDatabase db) {
		Log2.info(log,"start migrate  : ver 3");
		boolean alterComplited = false;
		if (!hasColumn(db, "meta", "mime")) {
			db.execSQL("ALTER TABLE meta ADD mime TEXT");
			alterComplited = true;
			Log2.info(log,"successed alter : add mime");
		}

		// migrate md5
		Cursor cursor = db.query("meta", null, null, null, null, null, null);
		try {
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop body
			// does not run.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String md5 = cursor.getString(cursor.getColumnIndex("md5"));

				Long id = cursor.getLong(cursor.getColumnIndex("id"));
				String path = cursor.getString(cursor.getColumnIndex("path"));
				Integer size = cursor.getInt(cursor.getColumnIndex("size"));
				long dateTaken = cursor.getLong(cursor.getColumnIndex("date_taken"));

				String newMd5 = Meta.buildMd5(dateTaken, size, path);

				ContentValues values = new ContentValues();
				values.put("md5", newMd5);
				if (alterComplited)
					values.put("mime", "image/jpeg");

				// md5 is the primary key of meta, so a new md5 equal to another row's key raises
				// SQLiteConstraintException; nothing here catches it, and it ends the whole
				// upgrade.
				int result = db.update("meta", values, "md5 = ? AND id = ?", new String[] { md5, id.toString() });
				if (result < 0) {
					Log2.warn(log,"failed to meta upgrade( " + id + " / " + path + " ) : " + md5 + " / " + newMd5);
				}

				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log2.info(log,"end migrate  : ver 3");
	}

	/**
	 * Not static because it reads context. Adds thumbnail_path to meta and to upload when missing,
	 * then copies a thumbnail path looked up by meta id into both tables.
	 */
	private void migrateVer4(SQLiteDatabase db) {
		Log2.info(log,"start migrate  : ver 4");
		if (!hasColumn(db, "meta", "thumbnail_path")) {
			db.execSQL("ALTER TABLE meta ADD thumbnail_path TEXT");
			Log2.info(log,"successed meta alter : add thumbnail_path");
		}
		if (!hasColumn(db, "upload", "thumbnail_path")) {
			db.execSQL("ALTER TABLE upload ADD thumbnail_path TEXT");
			Log2.info(log,"successed meta alter : add thumbnail_path");
		}

		// migrate thumbnail path
		Map<Long, String> thumbnailPath = new HashMap<Long, String>();
		Cursor cursor = db.query("meta", new String[] { "id" }, null, null, null, null, null);
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Long id = cursor.getLong(cursor.getColumnIndex("id"));

				String path = MediaMetaUtils.getThumbnailPath(context, id);
				if (path != null) {
					thumbnailPath.put(id, path);
				}

				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		for (Map.Entry<Long, String> entry : thumbnailPath.entrySet()) {
			ContentValues values = new ContentValues();
			values.put("thumbnail_path", entry.getValue());

			// META
			int result = db.update("meta", values, "id = ?", new String[] { entry.getKey().toString() });
			if (result < 0) {
				Log2.warn(log,"failed to meta thumbnail_path upgrade( " + entry.getKey() + " / " + entry.getValue() + " )");
			}

			// UPLOAD
			result = db.update("upload", values, "id = ?", new String[] { entry.getKey().toString() });
			if (result < 0) {
				Log2.warn(log,"failed to upload thumbnail_path upgrade( " + entry.getKey() + " / " + entry.getValue() + " )");
			}
		}
		Log2.info(log,"end migrate  : ver 4");
	}

	/**
	 * Truncates every meta date_taken to whole seconds and rebuilds md5 from the truncated value.
	 * Rows whose new md5 collides with an existing key are collected and deleted afterwards, while
	 * the row already holding that key is kept.
	 */
	private static void migrateVer5(SQLiteDatabase db) {
		Log2.info(log,"start migrate  : ver 5");
		Map<String, Long> list = new HashMap<String, Long>();

		// migrate md5
		Cursor cursor = db.query("meta", new String[] { "id", "md5", "path", "size", "date_taken" }, null, null, null, null, "date_taken desc");
		int cursorCount = 0;
		try {
			cursorCount = cursor.getCount();
			int idIdx = cursor.getColumnIndex("id");
			int md5Idx = cursor.getColumnIndex("md5");
			int pathIdx = cursor.getColumnIndex("path");
			int sizeIdx = cursor.getColumnIndex("size");
			int dateTakenIdx = cursor.getColumnIndex("date_taken");

			if (cursor.moveToFirst()) {
				Log2.info(log,"size : " + cursorCount);
				do {
					String md5 = cursor.getString(md5Idx);

					// md5에 taken이 들어가므로 선행작업
					Long id = cursor.getLong(idIdx);
					String path = cursor.getString(pathIdx);
					Integer size = cursor.getInt(sizeIdx);
					Long dateTaken = cursor.getLong(dateTakenIdx);

					// Integer division drops the millisecond part, so 1234567 becomes 1234000.
					dateTaken = (dateTaken / 1000) * 1000;
					String newMd5 = Meta.buildMd5(dateTaken, size, path);

					ContentValues values = new ContentValues();
					values.put("md5", newMd5);
					values.put("date_taken", dateTaken);

					try {
						// md5 and date_taken change in one update, matched by the old key and the
						// id.
						int result = db.update("meta", values, "md5 = ? AND id = ?", new String[] { md5, id.toString() });

						if (result < 0) {
							Log2.warn(log,"failed to meta upgrade( " + id + " / " + path + " ) : " + md5 + " / " + newMd5);
						}
					} catch (SQLiteConstraintException ex) {
						Log2.info(log,ex);
						// A key collision leaves this row unchanged and records its old md5 and id
						// for deletion after the scan.
						list.put(md5, id);
					}

					cursor.moveToNext();
				} while (!cursor.isAfterLast());
			}
		} catch (IllegalStateException ex) {
			com.a.a.d.a(new Exception("[migrateVer5] cursor size : " + cursorCount, ex));
			// The exception is rethrown, so it escapes onUpgrade and the finally there ends the
			// transaction without success.
			throw ex;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Deletions run after the cursor is closed; a failure on one row is logged and the loop
		// goes on to the next.
		for (Map.Entry<String, Long> entry : list.entrySet()) {
			try {
				db.delete("meta", "md5 = ? AND id = ?", new String[] { entry.getKey(), entry.getValue().toString() });
			} catch (Throwable ex) {
				Log2.info(log,ex);
			}
		}

		Log2.info(log,"end migrate  : ver 5");
	}

	/**
	 * Reads the column names from a one-row query of the table; the cursor reports its columns
	 * even when no row exists. Matching uses String.equals, so it is exact and case-sensitive.
	 */
	private static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
		Log2.verbose(log,"havingColumn with tablename(%s) , columnName(%s)", tableName, columnName);
		Cursor cursor = db.query(tableName, null, null, null, null, null, null, "1");
		try {
			for (String column : cursor.getColumnNames()) {
				Log2.verbose(log,"cheking has column -> %s", column);
				if (column.equals(columnName)) {
					Log2.debug(log,"hasColumn");
					return true;
				}
			}
			Log2.verbose(log,"doesn't have column -> %s", columnName);
			return false;
		} finally {
			cursor.close();
		}
	}
}
