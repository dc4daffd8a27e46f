package com.kakao.album.database;

import com.kakao.album.model2.Range;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

/**
 * Access to the meta table.
 */
public abstract interface MetaDao
{
  public abstract void clear();
  
  public abstract void decreaseUploadCount(String paramString);
  
  public abstract int deleteAll(List<Meta> paramList);
  
  public abstract List<Meta> findByDay(String paramString);
  
  public abstract SortedSet<Meta> findInRange(long paramLong1, long paramLong2, Range paramRange);
  
  public abstract Collection<Meta> getAll();
  
  public abstract SortedSet<Meta> getAllSorted();
  
  public abstract void increaseUploadCount(String paramString);
  
  public abstract long insert(Meta paramMeta);
  
  public abstract int insertAll(List<Meta> paramList);
  
  public abstract int insertAllWithProgress(List<Meta> paramList, ProgressListener paramProgressListener);
  
  /**
   * Callbacks for insertAllWithProgress. onStart gets the item count, onProgress gets the 1-based
   * index of the item about to be written, and onEnd is called once at the finish.
   */
  public static abstract interface ProgressListener
  {
    public abstract void onEnd();
    
    public abstract void onProgress(int paramInt);
    
    public abstract void onStart(int paramInt);
  }
}
