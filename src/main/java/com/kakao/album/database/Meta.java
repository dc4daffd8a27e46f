/*
 * Holds one photo's metadata, mapped to the meta table column by column and made Parcelable for
 * passing between Android components. Instances come from a media store cursor, a MetaRecord or a
 * Parcel; only the cursor path derives md5 and takenDay itself. Coordinates exist twice: as plain
 * doubles, used for JSON and range filters, and as encrypted strings, which are the ones stored
 * and parceled. The natural order is taken date then path, and the DAOs' sorted sets and cache use
 * it for both ordering and equality.
 */
package com.kakao.album.database;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Predicate;
import com.kakao.album.model2.MetaRecord;
import com.kakao.album.util.MediaMetaUtils;
import com.kakao.album.util.Md5Utils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.time.FastDateFormat;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@Table(name="meta")
public class Meta
  implements Parcelable, Predicate, Comparable
{
  public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator()
  {
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
      return new Meta(parcel);
    }
    
    @Override
    public final Object[] newArray(int length)
    {
      return new Meta[length];
    }
  };
  /**
   * yyyyMMddHHmmss gives 14 digits, which isTakenDateValid checks; dayFormat gives the 8-digit day
   * text stored in day_taken.
   */
  public static final FastDateFormat dateTimeFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
  public static final FastDateFormat dayFormat = FastDateFormat.getInstance("yyyyMMdd");
  private static final Logger logger = Logger.getLogger("Meta");
  @Column(name="date_added")
  @JsonIgnore
  public long addedDate;
  @Column(name="date_modified")
  @JsonIgnore
  public long modifiedDate;
  @Column(name="date_taken")
  @JsonIgnore
  public long takenDate;
  @Column(name="day_taken")
  @JsonIgnore
  public String takenDay;
  @Column(name="latitude")
  @JsonIgnore
  public String encryptLatitude;
  @Column(name="longitude")
  @JsonIgnore
  public String encryptLongitude;
  @Column(name="id")
  @JsonIgnore
  public long id;
  @Column(name="image_upload_count")
  @JsonIgnore
  public int imageUploadCount;
  @Column(name="md5")
  @JsonIgnore
  public String md5;
  @Column(name="mime")
  @JsonIgnore
  public String mime;
  @Column(name="path")
  @JsonIgnore
  public String path;
  @Column(name="size")
  @JsonIgnore
  public long size;
  @Column(name="thumbnail_path")
  @JsonIgnore
  public String thumbnailPath;
  @Column(name="uploaded")
  @JsonIgnore
  public int uploaded;
  /**
   * The plain coordinates have no Column and are not parceled; the DAO fills them by decrypting
   * encryptLatitude and encryptLongitude.
   */
  @JsonIgnore
  public double latitude;
  @JsonIgnore
  public double longitude;
  
  public Meta() {}
  
  public Meta(Parcel parcel)
  {
    // Reads in exactly the order writeToParcel writes; latitude and longitude come back as 0 until
    // decrypted again.
    this.id = parcel.readLong();
    this.md5 = parcel.readString();
    this.takenDate = parcel.readLong();
    this.modifiedDate = parcel.readLong();
    this.addedDate = parcel.readLong();
    this.path = parcel.readString();
    this.size = parcel.readLong();
    this.encryptLatitude = parcel.readString();
    this.encryptLongitude = parcel.readString();
    this.uploaded = parcel.readInt();
    this.takenDay = parcel.readString();
    this.imageUploadCount = parcel.readInt();
    this.mime = parcel.readString();
    this.thumbnailPath = parcel.readString();
  }
  
  private Meta(MetaRecord record)
  {
    this.id = record.id;
    this.md5 = record.md5;
    this.takenDate = record.takenDate;
    this.modifiedDate = record.modifiedDate;
    this.addedDate = record.addedDate;
    this.path = record.path;
    this.size = record.size;
    this.encryptLatitude = record.encryptLatitude;
    this.encryptLongitude = record.encryptLongitude;
    this.uploaded = record.uploaded;
    this.takenDay = record.takenDay;
    this.imageUploadCount = record.imageUploadCount;
    this.mime = record.mime;
    this.thumbnailPath = record.thumbnailPath;
  }
  
  private Meta(Context context, Cursor cursor)
  {
    // Integer division and then multiplication drop the sub-second part: 1234567 becomes 1234000.
    this.takenDate = (1000L * (cursor.getLong(cursor.getColumnIndex("datetaken")) / 1000L));
    this.modifiedDate = cursor.getLong(cursor.getColumnIndex("date_modified"));
    this.addedDate = cursor.getLong(cursor.getColumnIndex("date_added"));
    // Media store coordinates go into the plain fields; the encrypted fields stay null until a DAO
    // insert fills them.
    setLocation(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude")));
    this.path = cursor.getString(cursor.getColumnIndex("_data"));
    this.size = cursor.getLong(cursor.getColumnIndex("_size"));
    this.id = cursor.getLong(cursor.getColumnIndex("_id"));
    this.mime = cursor.getString(cursor.getColumnIndex("mime_type"));
    this.thumbnailPath = MediaMetaUtils.getThumbnailPath(context, this.id);
    // Must run after takenDate, size and path are set, since the hash is built from them.
    this.md5 = buildMd5(this.takenDate, this.size, this.path);
    this.takenDay = dayFormat.format(this.takenDate);
  }
  
  public static String buildMd5(long takenMillis, long fileSize, String filePath)
  {
    StringBuilder builder = new StringBuilder();
    // The three values are joined without separators: 1000, 2048 and "/a.jpg" give
    // "10002048/a.jpg", which is then hashed. If MD5 is unavailable, the joined text itself
    // becomes the key.
    builder.append(takenMillis).append(fileSize).append(filePath);
    String str;
    try
    {
      str = Md5Utils.md5(builder.toString());
    }
    catch (NoSuchAlgorithmException e)
    {
      Log2.error(logger, e);
      str = builder.toString();
    }
    return str;
  }
  
  public static Meta fromCursor(Context context, Cursor cursor)
  {
    return new Meta(context, cursor);
  }
  
  public static Meta fromMetaRecord(MetaRecord record)
  {
    return new Meta(record);
  }
  
  public static boolean isTakenDateValid(Meta meta)
  {
    // Valid means a positive takenDate whose 14-character form starts with a year below 2030; a
    // year with more than four digits fails the length check.
    if (meta.takenDate > 0L)
    {
      String str = meta.getTakenDateWithFormat();
      if ((str.length() == 14) && (Integer.valueOf(str.substring(0, 4)).intValue() < 2030)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public int compareTo(Object other)
  {
    return compareByTakenDate((Meta)other);
  }
  
  public final int compareByTakenDate(Meta other)
  {
    // Equal dates fall back to path order, so two items compare equal only when both date and path
    // match; a null path throws.
    if (this.takenDate == other.takenDate) {
      return this.path.compareTo(other.path);
    }
    if (this.takenDate < other.takenDate) {
      return -1;
    }
    if (this.takenDate > other.takenDate) {
      return 1;
    }
    return 0;
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  @JsonIgnore
  public final String getTakenYear()
  {
    // Returns the first four characters of the yyyyMMdd day, which is the year, or an empty string
    // when takenDay is null.
    return this.takenDay != null ? this.takenDay.substring(0, 4) : "";
  }
  
  @JsonProperty("lat")
  public double getLatitude()
  {
    return this.latitude;
  }
  
  @JsonProperty("lng")
  public double getLongitude()
  {
    return this.longitude;
  }
  
  @JsonProperty("d")
  public String getTakenDateWithFormat()
  {
    // Non-positive dates give an empty string rather than a formatted epoch.
    return this.takenDate <= 0L ? "" : dateTimeFormat.format(this.takenDate);
  }
  
  @Override
  public boolean apply(Object other)
  {
    // As a Guava Predicate, matches another Meta with the same media id, independently of
    // compareTo.
    return this.id == ((Meta)other).id;
  }
  
  public final void setLocation(double lat, double lng)
  {
    this.latitude = lat;
    this.longitude = lng;
  }
  
  @Override
  public String toString()
  {
    return "Meta{id=" + this.id + ", md5='" + this.md5 + '\'' + ", takenDate=" + this.takenDate + ", modifiedDate=" + this.modifiedDate + ", addedDate=" + this.addedDate + ", path='" + this.path + '\'' + ", size=" + this.size + ", latitude=" + getLatitude() + ", longitude=" + getLongitude() + ", encryptLatitude=" + this.encryptLatitude + ", encryptLongitude=" + this.encryptLongitude + ", uploaded=" + this.uploaded + ", takenDay='" + this.takenDay + '\'' + ", imageUploadCount=" + this.imageUploadCount + ", mime=" + this.mime + ", thumbnailPath=" + this.thumbnailPath + ", takenDateWithFormat=" + getTakenDateWithFormat() + '}';
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    // The order here must match Meta(Parcel) field for field.
    parcel.writeLong(this.id);
    parcel.writeString(this.md5);
    parcel.writeLong(this.takenDate);
    parcel.writeLong(this.modifiedDate);
    parcel.writeLong(this.addedDate);
    parcel.writeString(this.path);
    parcel.writeLong(this.size);
    parcel.writeString(this.encryptLatitude);
    parcel.writeString(this.encryptLongitude);
    parcel.writeInt(this.uploaded);
    parcel.writeString(this.takenDay);
    parcel.writeInt(this.imageUploadCount);
    parcel.writeString(this.mime);
    parcel.writeString(this.thumbnailPath);
  }
}
