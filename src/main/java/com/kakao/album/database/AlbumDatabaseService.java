/*
 * Opens the album database once and hands out the DAOs that share it. The constructor builds the
 * helper, whose getWritableDatabase creates or upgrades the file. It then turns on write-ahead
 * logging where the API level allows and builds each DAO with the same database and EntityMapper.
 * The high-level methods pair a change to the upload table with a matching change to meta upload
 * counts inside one transaction, so both land or neither does.
 */
package com.kakao.album.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.kakao.album.util.ApiLevelUtil;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.IOException;
import java.util.List;

public final class AlbumDatabaseService {
	private static final Logger log = Logger.DATABASE;
	/**
	 * The field names are crossed with their types: uploads holds the MetaDao that getMetas
	 * returns, and metas holds the UploadDao that getUploads returns.
	 */
	private MetaDao	uploads;
	private UploadDao	metas;
	private FavoriteUserDao	favoriteUsers;

	private SQLiteDatabase	database;
	private AlbumDatabaseHelper	helper;
	private EntityMapper mapper;

	public AlbumDatabaseService(Context context) {
		helper = new AlbumDatabaseHelper(context);

		mapper = new EntityMapper();
		Log2.debug(log,"+++ init AlbumDatabaseService");
		// Opening here runs onCreate or onUpgrade before any DAO is built.
		database = helper.getWritableDatabase();
		
		if(ApiLevelUtil.supportsWriteAheadLogging()) {
			// enableWriteAheadLogging reports whether WAL was actually turned on; the result is
			// only logged.
			boolean wal = database.enableWriteAheadLogging();
			Log2.info(log,"+++ start AlbumDatabaseService WAL mode : " + wal);
		}
		
		favoriteUsers = new FavoriteUserDao(database, mapper);
		metas = new UploadDao(database, mapper);
		// The API level decides which MetaDao implementation getMetas returns.
		if(ApiLevelUtil.supportsCachedMetaDao())
			uploads = new CachedMetaDao(database, mapper);
		else
			uploads = new BaseMetaDao(database, mapper);
	}

	//
	// UTIL "Service"
	// all db tables
	//

	public void clearAll() throws IOException {
		Log2.info(log,"clear all database");
		// If any of the three clears throws, all of them are rolled back together.
		database.beginTransaction();
		try {
			favoriteUsers.clearFavorites();
			metas.clearAll();
			uploads.clear();

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}


	// /////////////////////////////////////////////////////////////////////////
	//
	// DAO Getter
	//
	// /////////////////////////////////////////////////////////////////////////

	public FavoriteUserDao getFavoriteUsers() {
		return favoriteUsers;
	}

	public MetaDao getMetas() {
		return uploads;
	}

	public UploadDao getUploads() {
		return metas;
	}


	///////////////////////////////////////////
	// High level API 
	//////////////////////////////////////////
	public long insert(Upload upload) {
		try {
			database.beginTransaction();
			metas.insert(upload);
			// The meta count for this checksum goes up by one for each inserted upload.
			uploads.increaseUploadCount(upload.checksum);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return 0L;
	}
	
	public void delete(long albumId) {
		// Checksums are read before the transaction starts. Each list entry then lowers its count
		// once, so a checksum listed twice is lowered twice.
		List<String> checksums = metas.findChecksumsByAlbum(albumId);
		try {
			database.beginTransaction();
			metas.markDeletedByAlbum(albumId);
			// TODO decreaseUploadCount가 transaction내부에 들어가야 할까? 외부가 맞을까?
			for(String checksum: checksums) {
				uploads.decreaseUploadCount(checksum);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	public void update(Upload upload) {
		try {
			database.beginTransaction();
			// The count for the checksum is lowered by exactly one, however many upload rows get
			// marked.
			metas.markDeletedByChecksum(upload.checksum, upload.albumId);
			// TODO decreaseUploadCount가 transaction내부에 들어가야 할까? 외부가 맞을까?
			uploads.decreaseUploadCount(upload.checksum);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
		
}
