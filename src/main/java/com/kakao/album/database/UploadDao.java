package com.kakao.album.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kakao.album.util.CoordinateCipher;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.List;

/**
 * <pre>
 * 이미지 업로드 히스토리를 관리한다.
 * </pre>
 */
public final class UploadDao extends BaseDao {

	protected static final Logger LOG = Logger.getLogger("UploadDao");
    
	// count(*) yields one row; its column 0 is the count.
	private static final RowReader<Integer> COUNT = new RowReader<Integer>() {
		@Override
		public Integer readRow(Cursor cursor) {
			return cursor.getInt(0);
		}
	};

	public UploadDao(final SQLiteDatabase db, final EntityMapper entityMapper){
		super(db, entityMapper);
    }
	
    /**
     * <pre>
     * 앨범에있는 삭제되지 않은 업로드 개수를 구한다.
     * </pre>
     * @param id
     */
    public int countActiveByAlbum(long id){
    	// Rows marked by markDeletedByAlbum or markDeletedByChecksum stay in the table with
    	// deleted = 1 and are left out of this count.
    	return this.queryOne("select count(*) from upload where albumid = ? AND deleted = 0", COUNT, String.valueOf(id));
    }
    
    /**
     * <pre>
     * 앨범에 추가된 이미지 개수
     * </pre>
     * @param id
     */
    public int countInsertedByAlbum(long id){
    	// Unlike countActiveByAlbum, this ignores the deleted flag, so rows marked deleted with
    	// insert_type = 1 still count.
    	return this.queryOne("select count(*) from upload where albumid = ? AND insert_type = 1", COUNT, String.valueOf(id));
    }
    
    /**
     * <pre>
     * 미업로드 이미지 개수
     * </pre>
     */
    public int countPending(){
    	// count(*) always yields exactly one row, so column 0 of it is the whole result.
    	return this.queryOne("SELECT count(*) FROM upload WHERE uploaded = 0 AND deleted = 0", new RowReader<Integer>(){
			@Override
			public Integer readRow(Cursor cursor) {
				return cursor.getInt(0);
			}
    	});
    }
    
    /**
     * <pre>
     * 미업로드 이미지를 리턴한다.
     * </pre>
     */
    public List<Upload> findPendingUploads(){
    	// Inner join on checksum = md5: a pending row with no matching meta row is dropped, and
    	// one matching several meta rows appears once per match. Rows are grouped by album, newest
    	// id first within each album.
    	List<Upload> uploads = this.query("SELECT u.*, m.id as resource_id FROM meta m , upload u  WHERE "+
					        			 "u.checksum = m.md5 AND u.uploaded = 0 AND u.deleted = 0 ORDER BY u.albumId, u.id DESC", Upload.class);
    	
    	// One cipher built from keyBytes decrypts both stored coordinates of every row before the
    	// list is returned.
    	CoordinateCipher cipher = new CoordinateCipher(this.keyBytes);
		for(Upload u : uploads){
			u.latitude = Double.valueOf(cipher.decrypt(u.encryptLatitude));
			u.longitude = Double.valueOf(cipher.decrypt(u.encryptLongitude));
		}
		
		return uploads;
    }
    
    /**
     * <pre>
     * 업로드 완료처리
     * </pre>
     * @param checksum
     * @param albumId
     */
    public int markUploaded(final String checksum, final long albumId){
    	// Only the uploaded flag is written; the data argument is ignored. The result is the
    	// number of rows matched, which is 0 when none match and can exceed 1 if the checksum was
    	// added to the album more than once.
    	return update("upload", new ValuesWriter<Object>() {
			@Override
			public ContentValues toValues(Object data) {
				ContentValues values = new ContentValues();
				values.put("uploaded", 1);
				return values;
			}
    	}, "checksum = ? AND albumId = ?", checksum, String.valueOf(albumId));
    }
    
    /**
     * <pre>
     * 지정된 albumId에 있는 checksum을 리턴한다. deleted=0
     * </pre>
     * @param albumid
     */
    public List<String> findChecksumsByAlbum(long albumid){
    	// DISTINCT returns a checksum once even if it was added to the album several times.
    	return query("SELECT DISTINCT checksum FROM upload WHERE albumId = ? AND deleted = 0", new RowReader<String>() {
			@Override
			public String readRow(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndex("checksum"));
			}
		}, String.valueOf(albumid));
    }
    
    /**
     * <pre>
     * 삭제처리
     * </pre>
     * @param albumid
     */
    public int markDeletedByAlbum(long albumid){
    	// Rows are only flagged, so they drop out of every deleted = 0 query but stay in the
    	// table.
    	return update("upload", new ValuesWriter<Object>() {
			@Override
			public ContentValues toValues(Object data) {
				ContentValues values = new ContentValues();
				values.put("deleted", 1);
				return values;
			}
    	}, "albumId = ?", String.valueOf(albumid));
    }
    
    /**
     * <pre>
     * 지정된 albumId에서 checksum을 삭제한다.
     * </pre>
     * @param checksum
     * @param albumId
     */
    public int markDeletedByChecksum(final String checksum, final long albumId){
    	return update("upload", new ValuesWriter<Object>() {
			@Override
			public ContentValues toValues(Object data) {
				ContentValues values = new ContentValues();
				values.put("deleted", 1);
				return values;
			}
    	}, "checksum = ? AND albumId = ?", checksum, String.valueOf(albumId));
    }
    
    /**
     * 업로드 히스토리 테이블을 정리한다.
     */
    public void clearAll() {
    	// A null where clause removes every row, flagged ones included; size is the number
    	// removed.
    	int size = this.database.delete("upload", null, null);
    	Log2.debug(LOG, "clear size : "+size);
    }
}
