/*
 * Keeps recently chosen users in the favorite_users table, each row holding a fixed service type,
 * the user id and the time of writing. Each of the two insert methods, one taking string maps and
 * one taking user objects, turns every element into ContentValues through a ValuesWriter and
 * passes it to BaseDao.replace. getRecentUserIds reads back up to ten ids, newest first, and
 * clearFavorites deletes every row.
 */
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

public final class FavoriteUserDao
  extends BaseDao
{
  protected static final Logger logger = Logger.getLogger("FavoriteUserDao");
  
  public FavoriteUserDao(SQLiteDatabase db, EntityMapper entityMapper)
  {
    super(db, entityMapper);
  }
  
  public final long insertUserMaps(List<Map<String, String>> userMaps)
  {
    Iterator iterator = userMaps.iterator();
    int j = 0;
    for (;;)
    {
      if (!iterator.hasNext()) {
        // The returned count is the number of elements handled, not the number of rows changed.
        return j;
      }
      super.replace("favorite_users", iterator.next(), new ValuesWriter()
      {
        @Override
        public final ContentValues toValues(Object object)
        {
          Map map = (Map)object;
          ContentValues values = new ContentValues();
          values.put("service_type", "kakao");
          // The map must hold the user id as a decimal string under serviceUserId; Long.valueOf
          // throws on a missing or non-numeric value.
          values.put("id", Long.valueOf((String)map.get("serviceUserId")));
          // This write time in milliseconds is the value getRecentUserIds orders by.
          values.put("created_date", Long.valueOf(System.currentTimeMillis()));
          return values;
        }
      });
      j++;
    }
  }
  
  public final long insertUsers(List<KakaoUser> users)
  {
    int i = 0;
    Iterator iterator = users.iterator();
    for (;;)
    {
      if (!iterator.hasNext()) {
        return i;
      }
      KakaoUser user = (KakaoUser)iterator.next();
      super.replace("favorite_users", user, new ValuesWriter()
      {
        @Override
        public final ContentValues toValues(Object object)
        {
          KakaoUser kakaoUser = (KakaoUser)object;
          ContentValues values = new ContentValues();
          values.put("service_type", "kakao");
          values.put("id", Long.valueOf(kakaoUser.userId));
          values.put("created_date", Long.valueOf(System.currentTimeMillis()));
          return values;
        }
      });
      i++;
    }
  }
  
  public final List<KakaoUser> getRecentUserIds()
  {
    // Only the id column is read, so the returned users have only userId set; there are at most
    // 10, newest created_date first.
    return query("SELECT id from favorite_users WHERE service_type = 'kakao' ORDER BY created_date DESC limit 10", new RowReader()
    {
      @Override
      public final Object readRow(Cursor cursor)
      {
        KakaoUser user = new KakaoUser();
        user.userId = cursor.getLong(0);
        return user;
      }
    });
  }
  
  public final void clearFavorites()
  {
    int i = this.database.delete("favorite_users", null, null);
    Log2.info(logger, "clear size : " + i);
  }
}
