/*
 * Reads image metadata from the MediaStore external images table, limited to JPEG and PNG rows,
 * and turns each row into a Meta through Meta.fromCursor. A file whose path contains the album
 * directory on external storage counts as already in the album: getImageMetas flags it as
 * uploaded, and getImageMeta returns null for it. getThumbnailPath and getOrientation look up a
 * single image's mini thumbnail file and its stored rotation by media id.
 */
package com.kakao.album.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;

import com.kakao.album.database.Meta;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaMetaUtils {
	private static final Logger log = Logger.getLogger("MediaToMetaUtil");
	
	/**
	 * Projection shared by both Meta queries, so rows from getImageMetas and getImageMeta carry
	 * the same columns.
	 */
	private static final String[] mediaColumns = {
		MediaStore.Images.ImageColumns.DATE_TAKEN,
		MediaStore.Images.ImageColumns.DATE_MODIFIED,
        MediaStore.Images.ImageColumns.DATE_ADDED,
		MediaStore.Images.ImageColumns.LATITUDE,
		MediaStore.Images.ImageColumns.LONGITUDE,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.SIZE,
		BaseColumns._ID,
		MediaStore.Images.ImageColumns.MIME_TYPE,
	};

	private static String getAlbumDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Kakao_Album";
	}
	
	/**
	 * Returns every matching image, newest first by DATE_TAKEN. The path test is a substring
	 * match, so any path containing the album directory string, including its temp folder, is
	 * marked uploaded = 1.
	 */
	public static List<Meta> getImageMetas(Context context) {
		List<Meta> result = new ArrayList<Meta>();
		final String albumPath = getAlbumDirectory();
		
		ContentResolver resolver = context.getContentResolver();
		StringBuilder selection = new StringBuilder();
		selection.append(Media.MIME_TYPE + " = 'image/jpeg' or " + Media.MIME_TYPE + " = 'image/png'");
		Cursor cursor = resolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaColumns, selection.toString(), null,
				Media.DATE_TAKEN + " DESC");
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final Meta meta = Meta.fromCursor(context, cursor);
				if (meta.path.contains(albumPath)) {
					meta.uploaded = 1;
				}
				result.add(meta);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}

		Log2.debug(log, "all meta Count = " + result.size());
		
		return result;
	}

	/**
	 * Returns null when no row has this id, or when the image lies in the album directory.
	 */
	public static Meta getImageMeta(Context context, long id) {
		Meta result = null;
		final String albumPath = getAlbumDirectory();

		ContentResolver resolver = context.getContentResolver();
		StringBuilder selection = new StringBuilder();
		// The MIME test is wrapped in parentheses because AND binds tighter than OR in SQL;
		// without them, the id filter would apply only to PNG rows and every JPEG would match.
		selection.append("(")
				.append(Media.MIME_TYPE + " = 'image/jpeg' or " + Media.MIME_TYPE + " = 'image/png'")
				.append(")");
		selection.append(" AND ").append(BaseColumns._ID).append(" = ").append(id);
		Cursor cursor = resolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaColumns, selection.toString(), null,
				null);

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final Meta meta = Meta.fromCursor(context, cursor);
				// images already stored in the album directory are skipped
				if (meta.path.contains(albumPath)) {
					return null;
				}

				result = meta;
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return result;
	}
	
	public static String getThumbnailPath(Context context, long id) {
		Cursor cursor = null;
		try {
			// Null is returned when the cursor is null, empty, or cannot move to its first row,
			// and the cursor is closed in every case.
			cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, 1, new String[] {
				Media.DATA
			});
			if(cursor != null) {
				if(cursor.getCount() > 0 && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex(Media.DATA));
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

    /**
     * Reads the ORIENTATION column for one media id, which is passed as a bound query argument.
     * Returns 0 when the query gives no cursor or no row.
     */
    public static int getOrientation(Context context, long id) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { ImageColumns.ORIENTATION }, "_id=?",
                    new String[] { String.valueOf(id) }, null);

            if (cursor == null) {
                return 0;
            }

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getInt(cursor
                        .getColumnIndex(ImageColumns.ORIENTATION));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }
}
