package com.kakao.album.database;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.kakao.album.model2.Range;
import com.kakao.album.util.ApiLevelUtil;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Holds every meta row in a concurrent sorted set, on API levels that ApiLevelUtil accepts. Writes
 * go to the database first and reach the cache only if it is loaded. Otherwise the BaseMetaDao
 * queries are used.
 */
@SuppressLint("NewApi")
public final class CachedMetaDao
  extends BaseMetaDao
  implements MetaDao
{
  protected static final Logger logger2 = Logger.getLogger("MetaDaoWithCache");
  /**
   * Stays null until loadCache finds at least one row.
   */
  private NavigableSet<Meta> cache = null;
  private boolean cacheEnabled = false;
  
  public CachedMetaDao(SQLiteDatabase paramSQLiteDatabase, EntityMapper paramEntityMapper)
  {
    super(paramSQLiteDatabase, paramEntityMapper);
    if (ApiLevelUtil.supportsCachedMetaDao()) {
      this.cacheEnabled = true;
    }
  }
  
  /**
   * All bounds are half-open: start <= takenDate < end, and min <= coordinate < max. A new TreeSet
   * is returned, so the caller never holds the cache itself.
   */
  private TreeSet<Meta> filterInRange(Collection<Meta> paramCollection, final long paramLong1, final long paramLong2, final Range paramRange)
  {
    return new TreeSet(Collections2.filter(paramCollection, new Predicate()
    {
      @Override
      public final boolean apply(Object paramAnonymousObject)
      {
        Meta localMeta = (Meta)paramAnonymousObject;
        return (paramLong1 <= localMeta.takenDate) && (paramLong2 > localMeta.takenDate) && (localMeta.getLatitude() >= paramRange.latMin) && (localMeta.getLatitude() < paramRange.latMax) && (localMeta.getLongitude() >= paramRange.lngMin) && (localMeta.getLongitude() < paramRange.lngMax);
      }
    }));
  }
  
  /**
   * Keeps only uploaded == 0, the same rows the base getAll selects.
   */
  private Collection<Meta> filterUploaded(Collection<Meta> paramCollection)
  {
    return Collections2.filter(paramCollection, new Predicate()
    {
      @Override
      public final boolean apply(Object paramAnonymousObject)
      {
        return ((Meta)paramAnonymousObject).uploaded == 0;
      }
    });
  }
  
  /**
   * True only when caching is enabled and the set has been loaded.
   */
  private synchronized boolean isCacheReady()
  {
    boolean bool = false;
    if ((this.cacheEnabled) && (this.cache != null)) {
      try
      {
        // touching the set reveals a cache broken by the device life cycle; such a cache is dropped
        this.cache.isEmpty();
        bool = true;
      }
      catch (NullPointerException localNullPointerException)
      {
        Log2.error(logger2, "device life cycle error(impossible to be occur in normal state)", localNullPointerException);
        this.cache = null;
      }
    }
    return bool;
  }
  
  /**
   * Reads and decrypts every row. The cache is set only when rows exist. An empty table yields a
   * throwaway TreeSet and leaves the cache unloaded, so the next read queries again.
   */
  private synchronized NavigableSet<Meta> loadCache()
  {
    List localList = decryptCoordinates(query("SELECT * FROM meta ORDER BY date_taken desc", Meta.class));
    NavigableSet localNavigableSet;
    if (!localList.isEmpty())
    {
      // Ordering comes from Meta.compareTo, not the SQL ORDER BY. Rows with equal takenDate and
      // path collapse into one entry.
      this.cache = new ConcurrentSkipListSet(localList);
      localNavigableSet = this.cache;
    }
    else
    {
      localNavigableSet = Sets.newTreeSet();
    }
    return localNavigableSet;
  }
  
  @Override
  public final void clearTable()
  {
    super.clearTable();
    if (isCacheReady())
    {
      this.cache.clear();
      Log2.info(logger2, "clear meta cache");
    }
  }
  
  @Override
  public final long insert(Meta paramMeta)
  {
    long l = super.insert(paramMeta);
    if (isCacheReady()) {
      // The caller's own instance goes into the set.
      this.cache.add(paramMeta);
    }
    return l;
  }
  
  @Override
  public final int insertAll(List<Meta> paramList)
  {
    encryptCoordinates(paramList);
    this.database.beginTransaction();
    try
    {
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext())
      {
        Meta localMeta = (Meta)localIterator.next();
        // Calls super.insert so the cache is filled once, after the commit. If the transaction
        // throws, the cache is never touched.
        super.insert(localMeta);
      }
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
    }
    if (isCacheReady())
    {
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext()) {
        this.cache.add((Meta)localIterator.next());
      }
    }
    return 0;
  }
  
  @Override
  public final int delete(Meta paramMeta)
  {
    int i = super.delete(paramMeta);
    if (isCacheReady()) {
      // The set finds the entry by takenDate and path, whereas the database row is deleted by md5.
      this.cache.remove(paramMeta);
    }
    return i;
  }
  
  @Override
  public final int deleteAll(List<Meta> paramList)
  {
    this.database.beginTransaction();
    try
    {
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext())
      {
        Meta localMeta = (Meta)localIterator.next();
        // Calls super.delete so the cache loses these entries in a single removeAll after the
        // commit.
        super.delete(localMeta);
      }
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
    }
    if (isCacheReady()) {
      this.cache.removeAll(paramList);
    }
    return 0;
  }
  
  @Override
  public final Collection<Meta> getAll()
  {
    if (isCacheReady()) {
      // Collections2.filter returns a live view, so it is copied into a snapshot list.
      return new ArrayList(filterUploaded(this.cache));
    }
    if (this.cacheEnabled) {
      return new ArrayList(filterUploaded(loadCache()));
    }
    return super.getAll();
  }
  
  @Override
  public final List<Meta> findByDay(final String paramString)
  {
    List<Meta> localList;
    if (isCacheReady()) {
      localList = new ArrayList(Collections2.filter(this.cache, new Predicate()
      {
        @Override
        public final boolean apply(Object paramAnonymousObject)
        {
          return ((Meta)paramAnonymousObject).takenDay.equals(paramString);
        }
      }));
    } else {
      localList = super.findByDay(paramString);
    }
    return localList;
  }
  
  @Override
  public final SortedSet<Meta> findInRange(long paramLong1, long paramLong2, Range paramRange)
  {
    SortedSet<Meta> localObject2;
    if (isCacheReady())
    {
      localObject2 = filterInRange(this.cache, paramLong1, paramLong2, paramRange);
    }
    else if (this.cacheEnabled)
    {
      synchronized (this)
      {
        localObject2 = filterInRange(loadCache(), paramLong1, paramLong2, paramRange);
      }
    }
    else
    {
      localObject2 = super.findInRange(paramLong1, paramLong2, paramRange);
    }
    return localObject2;
  }
  
  @Override
  public final void increaseUploadCount(String paramString)
  {
    super.increaseUploadCount(paramString);
    if (isCacheReady())
    {
      Iterator localIterator = this.cache.iterator();
      while (localIterator.hasNext())
      {
        Meta localMeta = (Meta)localIterator.next();
        // Cached objects are changed in place. imageUploadCount is not part of compareTo, so the
        // set order stays valid.
        if (localMeta.md5.equals(paramString)) {
          localMeta.imageUploadCount = (1 + localMeta.imageUploadCount);
        }
      }
    }
  }
  
  @Override
  public final void decreaseUploadCount(String paramString)
  {
    super.decreaseUploadCount(paramString);
    if (isCacheReady())
    {
      Iterator localIterator = this.cache.iterator();
      while (localIterator.hasNext())
      {
        Meta localMeta = (Meta)localIterator.next();
        // Stops at zero, as the SQL update does.
        if ((localMeta.md5.equals(paramString)) && (localMeta.imageUploadCount > 0)) {
          localMeta.imageUploadCount = (-1 + localMeta.imageUploadCount);
        }
      }
    }
  }
  
  @Override
  public final SortedSet<Meta> getAllSorted()
  {
    // When loaded, this is the shared cache itself, so changes made by the caller reach it.
    return isCacheReady() ? this.cache : loadCache();
  }
}
