/*
 * Puts an in-memory set of all meta rows in front of BaseMetaDao, used only when ApiLevelUtil
 * reports support at construction. Every write goes to the database through the parent first and
 * is then mirrored into the set if the cache is ready. Reads use the set when it is ready;
 * otherwise they load it when caching is enabled, or fall back to the parent's SQL. The set is a
 * ConcurrentSkipListSet ordered by Meta.compareTo and is created lazily by loadCache. Readiness
 * checks and loading are synchronized on this instance, while iteration and mutation rely on the
 * concurrent set.
 */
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

@SuppressLint("NewApi")
public final class CachedMetaDao
  extends BaseMetaDao
  implements MetaDao
{
  protected static final Logger logger2 = Logger.getLogger("MetaDaoWithCache");
  /**
   * Stays null until loadCache finds at least one row, so with an empty table every read queries
   * the database again.
   */
  private NavigableSet<Meta> cache = null;
  /**
   * Set once in the constructor; when false the cache is never built and every call goes to SQL.
   */
  private boolean cacheEnabled = false;
  
  public CachedMetaDao(SQLiteDatabase db, EntityMapper entityMapper)
  {
    super(db, entityMapper);
    if (ApiLevelUtil.supportsCachedMetaDao()) {
      this.cacheEnabled = true;
    }
  }
  
  private TreeSet<Meta> filterInRange(Collection<Meta> metas, final long start, final long end, final Range range)
  {
    // Unlike the parent's query, the time window is checked here in memory too: with start 1000
    // and end 2000, takenDate 1000 and 1999 are kept but 2000 is not.
    return new TreeSet(Collections2.filter(metas, new Predicate()
    {
      @Override
      public final boolean apply(Object object)
      {
        Meta meta = (Meta)object;
        return (start <= meta.takenDate) && (end > meta.takenDate) && (meta.getLatitude() >= range.latMin) && (meta.getLatitude() < range.latMax) && (meta.getLongitude() >= range.lngMin) && (meta.getLongitude() < range.lngMax);
      }
    }));
  }
  
  private Collection<Meta> filterUploaded(Collection<Meta> metas)
  {
    // Collections2.filter returns a live view rather than a copy, so callers copy it into an
    // ArrayList before handing it out.
    return Collections2.filter(metas, new Predicate()
    {
      @Override
      public final boolean apply(Object object)
      {
        return ((Meta)object).uploaded == 0;
      }
    });
  }
  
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
      catch (NullPointerException e)
      {
        Log2.error(logger2, "device life cycle error(impossible to be occur in normal state)", e);
        // With the set dropped, isCacheReady returns false and the next enabled read reloads it
        // from the table.
        this.cache = null;
      }
    }
    return bool;
  }
  
  private synchronized NavigableSet<Meta> loadCache()
  {
    // The ORDER BY has no effect on the result, because the set re-sorts by Meta.compareTo.
    List metas = decryptCoordinates(query("SELECT * FROM meta ORDER BY date_taken desc", Meta.class));
    NavigableSet set;
    if (!metas.isEmpty())
    {
      this.cache = new ConcurrentSkipListSet(metas);
      set = this.cache;
    }
    else
    {
      // For an empty table a new empty TreeSet is returned and the field stays null, so items
      // added to the returned set are not kept as the cache.
      set = Sets.newTreeSet();
    }
    return set;
  }
  
  @Override
  public final void clearTable()
  {
    super.clearTable();
    // The table is cleared first, so the cache is emptied only when the delete returns normally.
    if (isCacheReady())
    {
      this.cache.clear();
      Log2.info(logger2, "clear meta cache");
    }
  }
  
  @Override
  public final long insert(Meta meta)
  {
    long l = super.insert(meta);
    if (isCacheReady()) {
      // The same Meta object is stored, so later changes to it show in the cache; add leaves the
      // set unchanged when an entry with the same date and path is already there.
      this.cache.add(meta);
    }
    return l;
  }
  
  @Override
  public final int insertAll(List<Meta> metas)
  {
    // Calls super.insert rather than this.insert so rows are not added to the cache inside the
    // transaction; the cache is updated only after the transaction ends without an exception.
    encryptCoordinates(metas);
    this.database.beginTransaction();
    try
    {
      Iterator iterator = metas.iterator();
      while (iterator.hasNext())
      {
        Meta meta = (Meta)iterator.next();
        super.insert(meta);
      }
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
    }
    if (isCacheReady())
    {
      Iterator iterator = metas.iterator();
      while (iterator.hasNext()) {
        this.cache.add((Meta)iterator.next());
      }
    }
    return 0;
  }
  
  @Override
  public final int delete(Meta meta)
  {
    int i = super.delete(meta);
    if (isCacheReady()) {
      // remove matches by compareTo, that is by taken date and path, not by md5.
      this.cache.remove(meta);
    }
    return i;
  }
  
  @Override
  public final int deleteAll(List<Meta> metas)
  {
    this.database.beginTransaction();
    try
    {
      Iterator iterator = metas.iterator();
      while (iterator.hasNext())
      {
        Meta meta = (Meta)iterator.next();
        // super.delete skips the per-row cache removal; removeAll after the transaction does it in
        // one step.
        super.delete(meta);
      }
      this.database.setTransactionSuccessful();
    }
    finally
    {
      this.database.endTransaction();
    }
    if (isCacheReady()) {
      this.cache.removeAll(metas);
    }
    return 0;
  }
  
  @Override
  public final Collection<Meta> getAll()
  {
    if (isCacheReady()) {
      // Copies the filtered view, so the caller gets a fixed list of items not yet uploaded, in
      // the cache's date order.
      return new ArrayList(filterUploaded(this.cache));
    }
    if (this.cacheEnabled) {
      // Caching is on but the set is missing: loadCache builds it when rows exist, and the result
      // is filtered the same way.
      return new ArrayList(filterUploaded(loadCache()));
    }
    return super.getAll();
  }
  
  @Override
  public final List<Meta> findByDay(final String day)
  {
    List<Meta> metas;
    if (isCacheReady()) {
      // Filters the cache on takenDay; when the cache is not ready this method goes to SQL without
      // loading the cache, unlike getAll and findInRange.
      metas = new ArrayList(Collections2.filter(this.cache, new Predicate()
      {
        @Override
        public final boolean apply(Object object)
        {
          return ((Meta)object).takenDay.equals(day);
        }
      }));
    } else {
      metas = super.findByDay(day);
    }
    return metas;
  }
  
  @Override
  public final SortedSet<Meta> findInRange(long start, long end, Range range)
  {
    SortedSet<Meta> result;
    if (isCacheReady())
    {
      result = filterInRange(this.cache, start, end, range);
    }
    else if (this.cacheEnabled)
    {
      // Holds the lock while the loaded set is filtered into a new TreeSet.
      synchronized (this)
      {
        result = filterInRange(loadCache(), start, end, range);
      }
    }
    else
    {
      result = super.findInRange(start, end, range);
    }
    return result;
  }
  
  @Override
  public final void increaseUploadCount(String md5)
  {
    super.increaseUploadCount(md5);
    if (isCacheReady())
    {
      // There is no lookup by md5, so the whole set is scanned and every entry with that md5 is
      // incremented in place to match the SQL update.
      Iterator iterator = this.cache.iterator();
      while (iterator.hasNext())
      {
        Meta meta = (Meta)iterator.next();
        if (meta.md5.equals(md5)) {
          meta.imageUploadCount = (1 + meta.imageUploadCount);
        }
      }
    }
  }
  
  @Override
  public final void decreaseUploadCount(String md5)
  {
    super.decreaseUploadCount(md5);
    if (isCacheReady())
    {
      Iterator iterator = this.cache.iterator();
      while (iterator.hasNext())
      {
        Meta meta = (Meta)iterator.next();
        // Same > 0 guard as the SQL, so at zero the cache and the table both stay unchanged.
        if ((meta.md5.equals(md5)) && (meta.imageUploadCount > 0)) {
          meta.imageUploadCount = (-1 + meta.imageUploadCount);
        }
      }
    }
  }
  
  @Override
  public final SortedSet<Meta> getAllSorted()
  {
    // When ready, the live cache itself is returned rather than a copy, so changes made through
    // the returned set alter the cache.
    return isCacheReady() ? this.cache : loadCache();
  }
}
