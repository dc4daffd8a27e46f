package com.kakao.album.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kakao.album.account.KakaoUser;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps favorite users in "favorite_users". Every row written here has service_type "kakao" and
 * created_date set to the time of the write.
 */
public final class FavoriteUserDao
  extends BaseDao
{
  protected static final Logger logger = Logger.getLogger("FavoriteUserDao");
  
  public FavoriteUserDao(SQLiteDatabase paramSQLiteDatabase, EntityMapper paramEntityMapper)
  {
    super(paramSQLiteDatabase, paramEntityMapper);
  }
  
  /**
   * Each map needs a "serviceUserId" string that parses as a long, or Long.valueOf throws. Returns
   * the number of maps handed to replace; an empty list gives 0.
   */
  public final long insertUserMaps(List<Map<String, String>> paramList)
  {
    Iterator localIterator = paramList.iterator();
    int j = 0;
    for (;;)
    {
      if (!localIterator.hasNext()) {
        return j;
      }
      super.replace("favorite_users", localIterator.next(), new ValuesWriter()
      {
        @Override
        public final ContentValues toValues(Object paramAnonymousObject)
        {
          Map localMap = (Map)paramAnonymousObject;
          ContentValues localContentValues = new ContentValues();
          localContentValues.put("service_type", "kakao");
          localContentValues.put("id", Long.valueOf((String)localMap.get("serviceUserId")));
          // created_date is set again on every write, and getRecentUserIds orders by it.
          localContentValues.put("created_date", Long.valueOf(System.currentTimeMillis()));
          return localContentValues;
        }
      });
      j++;
    }
  }
  
  public final long insertUsers(List<KakaoUser> paramList)
  {
    int i = 0;
    Iterator localIterator = paramList.iterator();
    for (;;)
    {
      if (!localIterator.hasNext()) {
        return i;
      }
      KakaoUser localKakao = (KakaoUser)localIterator.next();
      super.replace("favorite_users", localKakao, new ValuesWriter()
      {
        @Override
        public final ContentValues toValues(Object paramAnonymousObject)
        {
          KakaoUser localKakao = (KakaoUser)paramAnonymousObject;
          ContentValues localContentValues = new ContentValues();
          localContentValues.put("service_type", "kakao");
          localContentValues.put("id", Long.valueOf(localKakao.userId));
          localContentValues.put("created_date", Long.valueOf(System.currentTimeMillis()));
          return localContentValues;
        }
      });
      i++;
    }
  }
  
  /**
   * Returns at most 10 users, newest created_date first. Only userId is filled in.
   */
  public final List<KakaoUser> getRecentUserIds()
  {
    return query("SELECT id from favorite_users WHERE service_type = 'kakao' ORDER BY created_date DESC limit 10", new RowReader()
    {
      @Override
      public final Object readRow(Cursor paramAnonymousCursor)
      {
        KakaoUser localKakao = new KakaoUser();
        localKakao.userId = paramAnonymousCursor.getLong(0);
        return localKakao;
      }
    });
  }
  
  public final void clearFavorites()
  {
    // A null where clause removes every row, whatever its service_type. i is the number of rows
    // removed.
    int i = this.database.delete("favorite_users", null, null);
    Log2.info(logger, "clear size : " + i);
  }
}
