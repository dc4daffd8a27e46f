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

/**
 * Direct SQLite access to the "meta" table. Coordinates are encrypted with CoordinateCipher under
 * keyBytes before storage.
 */
public class BaseMetaDao
  extends BaseDao
  implements MetaDao
{
  protected static final Logger logger = Logger.getLogger("MetaDaoWithCache");
  
  public BaseMetaDao(SQLiteDatabase paramSQLiteDatabase, EntityMapper paramEntityMapper)
  {
    super(paramSQLiteDatabase, paramEntityMapper);
  }
  
  @Override
  public final void clear()
  {
    clearTable();
  }
  
  /**
   * Removes every row. clear() delegates here so subclasses can extend it.
   */
  public void clearTable()
  {
    int i = this.database.delete("meta", null, null);
    Log2.info(logger, "clear size : " + i);
  }
  
  // coordinates are stored encrypted in the table
  protected final List<Meta> decryptCoordinates(List<Meta> paramList)
  {
    // Changes the given objects in place and returns the same list.
    CoordinateCipher localCoordinateCipher = new CoordinateCipher(this.keyBytes);
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      Meta localMeta = (Meta)localIterator.next();
      localMeta.latitude = Double.valueOf(localCoordinateCipher.decrypt(localMeta.encryptLatitude));
      localMeta.longitude = Double.valueOf(localCoordinateCipher.decrypt(localMeta.encryptLongitude));
    }
    return paramList;
  }
  
  @Override
  public long insert(Meta paramMeta)
  {
    CoordinateCipher localCoordinateCipher = new CoordinateCipher(this.keyBytes);
    // Stores the decimal text of the double, e.g. 37.5 becomes "37.5". decryptCoordinates parses
    // it back with Double.valueOf.
    paramMeta.encryptLatitude = localCoordinateCipher.encrypt(String.valueOf(paramMeta.latitude));
    paramMeta.encryptLongitude = localCoordinateCipher.encrypt(String.valueOf(paramMeta.longitude));
    return super.replace(paramMeta);
  }
  
  @Override
  public int insertAll(List<Meta> paramList)
  {
    encryptCoordinates(paramList);
    this.database.beginTransaction();
    try
    {
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext()) {
        insert((Meta)localIterator.next());
      }
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
    }
    return 0;
  }
  
  @Override
  public final int insertAllWithProgress(List<Meta> paramList, ProgressListener paramProgressListener)
  {
    encryptCoordinates(paramList);
    // All rows commit together. If any insert throws, endTransaction rolls back the whole batch.
    this.database.beginTransaction();
    int i = 0;
    paramProgressListener.onStart(paramList.size());
    try
    {
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext())
      {
        Meta localMeta = (Meta)localIterator.next();
        i++;
        Log2.debug(logger, "meta info : " + localMeta);
        // Reported before the row is written. For three items the calls are 1, 2, 3.
        paramProgressListener.onProgress(i);
        // The Object cast picks the general insert, not insert(Meta). Coordinates are already
        // encrypted above.
        insert((Object)localMeta);
      }
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
      // Runs in finally, so onEnd comes even when an insert throws.
      paramProgressListener.onEnd();
    }
    return 0;
  }
  
  @Override
  public int deleteAll(List<Meta> paramList)
  {
    // All deletes commit together, or none do.
    this.database.beginTransaction();
    try
    {
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext())
      {
        Meta localMeta = (Meta)localIterator.next();
        delete(localMeta);
      }
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
    }
    return 0;
  }
  
  public int delete(Meta paramMeta)
  {
    // Matches by md5, so every row sharing that md5 is removed.
    return super.delete(this.mapper.tableName(paramMeta), "md5 = ?", paramMeta.md5);
  }
  
  @Override
  public Collection<Meta> getAll()
  {
    // Only rows not yet uploaded.
    return decryptCoordinates(query("SELECT * FROM meta WHERE uploaded = ?", Meta.class, new String[] { "0" }));
  }
  
  @Override
  public SortedSet<Meta> getAllSorted()
  {
    return new TreeSet(decryptCoordinates(query("SELECT * FROM meta", Meta.class)));
  }
  
  @Override
  public List<Meta> findByDay(String paramString)
  {
    return decryptCoordinates(query("SELECT * FROM meta WHERE day_taken = ?", Meta.class, new String[] { paramString }));
  }
  
  @Override
  public SortedSet<Meta> findInRange(long paramLong1, long paramLong2, final Range paramRange)
  {
    // The date range is filtered in SQL. Coordinates are stored encrypted, so they can only be
    // compared in memory after decryption.
    return new TreeSet(Collections2.filter(decryptCoordinates(query("SELECT * FROM meta WHERE date_taken >= ? AND date_taken < ? ORDER BY date_taken ASC", Meta.class, new String[] { String.valueOf(paramLong1), String.valueOf(paramLong2) })), new Predicate()
    {
      @Override
      public final boolean apply(Object paramAnonymousObject)
      {
        Meta localMeta = (Meta)paramAnonymousObject;
        return (localMeta.getLatitude() >= Double.valueOf(paramRange.latMin).doubleValue()) && (localMeta.getLatitude() < Double.valueOf(paramRange.latMax).doubleValue()) && (localMeta.getLongitude() >= Double.valueOf(paramRange.lngMin).doubleValue()) && (localMeta.getLongitude() < Double.valueOf(paramRange.lngMax).doubleValue());
      }
    }));
  }
  
  @Override
  public void increaseUploadCount(String paramString)
  {
    // Has no effect when no row has this md5.
    this.database.execSQL("UPDATE meta SET image_upload_count = image_upload_count + 1 WHERE md5 = ?", new String[] { paramString });
  }
  
  protected final void encryptCoordinates(List<Meta> paramList)
  {
    CoordinateCipher localCoordinateCipher = new CoordinateCipher(this.keyBytes);
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      Meta localMeta = (Meta)localIterator.next();
      localMeta.encryptLatitude = localCoordinateCipher.encrypt(String.valueOf(localMeta.latitude));
      localMeta.encryptLongitude = localCoordinateCipher.encrypt(String.valueOf(localMeta.longitude));
    }
  }
  
  @Override
  public void decreaseUploadCount(String paramString)
  {
    // The count never goes below zero.
    this.database.execSQL("UPDATE meta SET image_upload_count = image_upload_count - 1 WHERE md5 = ? AND image_upload_count > 0", new String[] { paramString });
  }
}
