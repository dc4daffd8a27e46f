/*
 * Declares the operations on stored photo metadata: BaseMetaDao implements them with SQL, and
 * CachedMetaDao adds an in-memory set. insertAllWithProgress reports to ProgressListener with
 * onStart and the item count, then onProgress for each item, then onEnd.
 */
package com.kakao.album.database;

import com.kakao.album.model2.Range;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

public abstract interface MetaDao
{
  public abstract void clear();
  
  public abstract void decreaseUploadCount(String md5);
  
  public abstract int deleteAll(List<Meta> metas);
  
  public abstract List<Meta> findByDay(String day);
  
  public abstract SortedSet<Meta> findInRange(long start, long end, Range range);
  
  public abstract Collection<Meta> getAll();
  
  public abstract SortedSet<Meta> getAllSorted();
  
  public abstract void increaseUploadCount(String md5);
  
  public abstract long insert(Meta meta);
  
  public abstract int insertAll(List<Meta> metas);
  
  public abstract int insertAllWithProgress(List<Meta> metas, ProgressListener listener);
  
  public static abstract interface ProgressListener
  {
    public abstract void onEnd();
    
    public abstract void onProgress(int index);
    
    public abstract void onStart(int count);
  }
}
