/*
 * Stores photo metadata rows in the "meta" SQLite table. Before each write it encrypts latitude
 * and longitude into the string columns, and after each query it decrypts them back into the
 * double fields. Single writes go through BaseDao's replace and delete, while the batch methods
 * wrap their loops in one transaction so that an exception part way through rolls back the whole
 * batch. Queries return either plain lists or TreeSets ordered by Meta's natural order, which is
 * taken date then path. Upload counters are changed with direct SQL, and the decrement stops at
 * zero.
 */
package com.kakao.album.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.kakao.album.model2.Range;
import com.kakao.album.util.CoordinateCipher;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class BaseMetaDao
  extends BaseDao
  implements MetaDao
{
  protected static final Logger logger = Logger.getLogger("MetaDaoWithCache");
  
  public BaseMetaDao(SQLiteDatabase db, EntityMapper entityMapper)
  {
    super(db, entityMapper);
  }
  
  /**
   * Final, so subclasses change what clearing does by overriding clearTable instead; CachedMetaDao
   * does this to empty its cache as well.
   */
  @Override
  public final void clear()
  {
    clearTable();
  }
  
  public void clearTable()
  {
    // A null where clause deletes every row; the returned count is only logged.
    int i = this.database.delete("meta", null, null);
    Log2.info(logger, "clear size : " + i);
  }
  
  // coordinates are stored encrypted in the table
  protected final List<Meta> decryptCoordinates(List<Meta> metas)
  {
    // Mutates each Meta in place and returns the same list, so callers can wrap a query call with
    // it. Double.valueOf throws if the decrypted text is not a number.
    CoordinateCipher cipher = new CoordinateCipher(this.keyBytes);
    Iterator iterator = metas.iterator();
    while (iterator.hasNext())
    {
      Meta meta = (Meta)iterator.next();
      meta.latitude = Double.valueOf(cipher.decrypt(meta.encryptLatitude));
      meta.longitude = Double.valueOf(cipher.decrypt(meta.encryptLongitude));
    }
    return metas;
  }
  
  @Override
  public long insert(Meta meta)
  {
    // Encrypts from the double fields, so latitude and longitude must be set before the call;
    // String.valueOf gives text such as "37.5", which decryptCoordinates later parses back.
    CoordinateCipher cipher = new CoordinateCipher(this.keyBytes);
    meta.encryptLatitude = cipher.encrypt(String.valueOf(meta.latitude));
    meta.encryptLongitude = cipher.encrypt(String.valueOf(meta.longitude));
    return super.replace(meta);
  }
  
  @Override
  public int insertAll(List<Meta> metas)
  {
    // insert encrypts again for each row, so the stored strings always come from the double fields
    // as they are at insert time.
    encryptCoordinates(metas);
    this.database.beginTransaction();
    try
    {
      Iterator iterator = metas.iterator();
      while (iterator.hasNext()) {
        insert((Meta)iterator.next());
      }
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
    }
    // Always returns 0, not the number of rows written.
    return 0;
  }
  
  @Override
  public final int insertAllWithProgress(List<Meta> metas, ProgressListener listener)
  {
    encryptCoordinates(metas);
    this.database.beginTransaction();
    int i = 0;
    // onStart gets the full count before any row is written, and onProgress gets the 1-based index
    // just before that row's insert, e.g. 1, 2, 3 for three items.
    listener.onStart(metas.size());
    try
    {
      Iterator iterator = metas.iterator();
      while (iterator.hasNext())
      {
        Meta meta = (Meta)iterator.next();
        i++;
        Log2.debug(logger, "meta info : " + meta);
        listener.onProgress(i);
        insert((Object)meta);
      }
      // Without this call, endTransaction rolls back every row of the batch.
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
      // Runs in finally, so the listener hears onEnd even when an insert throws.
      listener.onEnd();
    }
    return 0;
  }
  
  @Override
  public int deleteAll(List<Meta> metas)
  {
    this.database.beginTransaction();
    try
    {
      Iterator iterator = metas.iterator();
      while (iterator.hasNext())
      {
        Meta meta = (Meta)iterator.next();
        delete(meta);
      }
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
    }
    return 0;
  }
  
  public int delete(Meta meta)
  {
    // Rows are matched only by md5, so a Meta needs just its md5 set to be deleted; the table name
    // comes from the mapper.
    return super.delete(this.mapper.tableName(meta), "md5 = ?", meta.md5);
  }
  
  @Override
  public Collection<Meta> getAll()
  {
    // Only rows not yet uploaded (uploaded = 0) are returned, with coordinates decrypted.
    return decryptCoordinates(query("SELECT * FROM meta WHERE uploaded = ?", Meta.class, new String[] { "0" }));
  }
  
  @Override
  public SortedSet<Meta> getAllSorted()
  {
    // The TreeSet orders by Meta.compareTo, so two rows with the same taken date and path collapse
    // into one entry.
    return new TreeSet(decryptCoordinates(query("SELECT * FROM meta", Meta.class)));
  }
  
  @Override
  public List<Meta> findByDay(String day)
  {
    // day must match the yyyyMMdd text that Meta stores in day_taken.
    return decryptCoordinates(query("SELECT * FROM meta WHERE day_taken = ?", Meta.class, new String[] { day }));
  }
  
  @Override
  public SortedSet<Meta> findInRange(long start, long end, final Range range)
  {
    // The time window is applied in SQL, with start inclusive and end exclusive. The coordinate
    // box is applied in memory after decryption, because the stored coordinates are encrypted
    // strings. Each box bound is min-inclusive and max-exclusive: with latMin 37.0 and latMax
    // 38.0, a latitude of 37.0 is kept and 38.0 is dropped.
    return new TreeSet(Collections2.filter(decryptCoordinates(query("SELECT * FROM meta WHERE date_taken >= ? AND date_taken < ? ORDER BY date_taken ASC", Meta.class, new String[] { String.valueOf(start), String.valueOf(end) })), new Predicate()
    {
      @Override
      public final boolean apply(Object object)
      {
        Meta meta = (Meta)object;
        return (meta.getLatitude() >= Double.valueOf(range.latMin).doubleValue()) && (meta.getLatitude() < Double.valueOf(range.latMax).doubleValue()) && (meta.getLongitude() >= Double.valueOf(range.lngMin).doubleValue()) && (meta.getLongitude() < Double.valueOf(range.lngMax).doubleValue());
      }
    }));
  }
  
  @Override
  public void increaseUploadCount(String md5)
  {
    // Increments in SQL without reading the row first; an md5 with no row changes nothing.
    this.database.execSQL("UPDATE meta SET image_upload_count = image_upload_count + 1 WHERE md5 = ?", new String[] { md5 });
  }
  
  protected final void encryptCoordinates(List<Meta> metas)
  {
    // Sets only the encrypted string fields; the double fields are left as they are.
    CoordinateCipher cipher = new CoordinateCipher(this.keyBytes);
    Iterator iterator = metas.iterator();
    while (iterator.hasNext())
    {
      Meta meta = (Meta)iterator.next();
      meta.encryptLatitude = cipher.encrypt(String.valueOf(meta.latitude));
      meta.encryptLongitude = cipher.encrypt(String.valueOf(meta.longitude));
    }
  }
  
  @Override
  public void decreaseUploadCount(String md5)
  {
    // The image_upload_count > 0 condition keeps the counter from going negative; at 0 the update
    // matches no row.
    this.database.execSQL("UPDATE meta SET image_upload_count = image_upload_count - 1 WHERE md5 = ? AND image_upload_count > 0", new String[] { md5 });
  }
}
