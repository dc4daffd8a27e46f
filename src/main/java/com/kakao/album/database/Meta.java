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

/**
 * One media item, stored as a row of "meta". It sorts by takenDate and then by path. As a
 * Predicate, it matches another Meta by id only.
 */
@Table(name="meta")
public class Meta
  implements Parcelable, Predicate, Comparable
{
  public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator()
  {
    @Override
    public final Object createFromParcel(Parcel paramAnonymousParcel)
    {
      return new Meta(paramAnonymousParcel);
    }
    
    @Override
    public final Object[] newArray(int paramAnonymousInt)
    {
      return new Meta[paramAnonymousInt];
    }
  };
  /**
   * FastDateFormat is thread-safe, so these shared static instances need no locking.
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
  @JsonIgnore
  public double latitude;
  @JsonIgnore
  public double longitude;
  
  public Meta() {}
  
  /**
   * Must read fields in exactly the order writeToParcel writes them. latitude and longitude are
   * not in the parcel, so they come back as 0.0.
   */
  public Meta(Parcel paramParcel)
  {
    this.id = paramParcel.readLong();
    this.md5 = paramParcel.readString();
    this.takenDate = paramParcel.readLong();
    this.modifiedDate = paramParcel.readLong();
    this.addedDate = paramParcel.readLong();
    this.path = paramParcel.readString();
    this.size = paramParcel.readLong();
    this.encryptLatitude = paramParcel.readString();
    this.encryptLongitude = paramParcel.readString();
    this.uploaded = paramParcel.readInt();
    this.takenDay = paramParcel.readString();
    this.imageUploadCount = paramParcel.readInt();
    this.mime = paramParcel.readString();
    this.thumbnailPath = paramParcel.readString();
  }
  
  /**
   * latitude and longitude are not copied and stay 0.0.
   */
  private Meta(MetaRecord paramMetaRecord)
  {
    this.id = paramMetaRecord.id;
    this.md5 = paramMetaRecord.md5;
    this.takenDate = paramMetaRecord.takenDate;
    this.modifiedDate = paramMetaRecord.modifiedDate;
    this.addedDate = paramMetaRecord.addedDate;
    this.path = paramMetaRecord.path;
    this.size = paramMetaRecord.size;
    this.encryptLatitude = paramMetaRecord.encryptLatitude;
    this.encryptLongitude = paramMetaRecord.encryptLongitude;
    this.uploaded = paramMetaRecord.uploaded;
    this.takenDay = paramMetaRecord.takenDay;
    this.imageUploadCount = paramMetaRecord.imageUploadCount;
    this.mime = paramMetaRecord.mime;
    this.thumbnailPath = paramMetaRecord.thumbnailPath;
  }
  
  private Meta(Context paramContext, Cursor paramCursor)
  {
    // Drops the milliseconds, e.g. 1365120000123 becomes 1365120000000. md5 and takenDay therefore
    // rest on whole seconds.
    this.takenDate = (1000L * (paramCursor.getLong(paramCursor.getColumnIndex("datetaken")) / 1000L));
    this.modifiedDate = paramCursor.getLong(paramCursor.getColumnIndex("date_modified"));
    this.addedDate = paramCursor.getLong(paramCursor.getColumnIndex("date_added"));
    setLocation(paramCursor.getDouble(paramCursor.getColumnIndex("latitude")), paramCursor.getDouble(paramCursor.getColumnIndex("longitude")));
    this.path = paramCursor.getString(paramCursor.getColumnIndex("_data"));
    this.size = paramCursor.getLong(paramCursor.getColumnIndex("_size"));
    this.id = paramCursor.getLong(paramCursor.getColumnIndex("_id"));
    this.mime = paramCursor.getString(paramCursor.getColumnIndex("mime_type"));
    this.thumbnailPath = MediaMetaUtils.getThumbnailPath(paramContext, this.id);
    // Needs takenDate, size and path, so it must run after they are set.
    this.md5 = buildMd5(this.takenDate, this.size, this.path);
    // Formats the day in the default time zone as yyyyMMdd, e.g. "20130405".
    this.takenDay = dayFormat.format(this.takenDate);
  }
  
  /**
   * Hashes the three values joined with no separator. For example, 1365120000000, 2048 and
   * "/sdcard/a.jpg" give "13651200000002048/sdcard/a.jpg". If MD5 is unavailable, that raw string
   * is returned instead.
   */
  public static String buildMd5(long paramLong1, long paramLong2, String paramString)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(paramLong1).append(paramLong2).append(paramString);
    String str;
    try
    {
      str = Md5Utils.md5(localStringBuilder.toString());
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      Log2.error(logger, localNoSuchAlgorithmException);
      str = localStringBuilder.toString();
    }
    return str;
  }
  
  public static Meta fromCursor(Context paramContext, Cursor paramCursor)
  {
    return new Meta(paramContext, paramCursor);
  }
  
  public static Meta fromMetaRecord(MetaRecord paramMetaRecord)
  {
    return new Meta(paramMetaRecord);
  }
  
  /**
   * True only for a positive takenDate whose formatted year is below 2030. The length check
   * demands a four-digit year.
   */
  public static boolean isTakenDateValid(Meta paramMeta)
  {
    if (paramMeta.takenDate > 0L)
    {
      String str = paramMeta.getTakenDateWithFormat();
      if ((str.length() == 14) && (Integer.valueOf(str.substring(0, 4)).intValue() < 2030)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public int compareTo(Object paramObject)
  {
    return compareByTakenDate((Meta)paramObject);
  }
  
  /**
   * Ties on takenDate fall back to path, so items taken in the same second stay distinct in sorted
   * sets. Items equal in both takenDate and path compare as equal.
   */
  public final int compareByTakenDate(Meta paramMeta)
  {
    if (this.takenDate == paramMeta.takenDate) {
      return this.path.compareTo(paramMeta.path);
    }
    if (this.takenDate < paramMeta.takenDate) {
      return -1;
    }
    if (this.takenDate > paramMeta.takenDate) {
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
    // First four characters of takenDay, e.g. "2013". Empty when takenDay is null.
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
    // Empty for a takenDate of zero or less.
    return this.takenDate <= 0L ? "" : dateTimeFormat.format(this.takenDate);
  }
  
  @Override
  public boolean apply(Object paramObject)
  {
    return this.id == ((Meta)paramObject).id;
  }
  
  public final void setLocation(double paramDouble1, double paramDouble2)
  {
    this.latitude = paramDouble1;
    this.longitude = paramDouble2;
  }
  
  @Override
  public String toString()
  {
    return "Meta{id=" + this.id + ", md5='" + this.md5 + '\'' + ", takenDate=" + this.takenDate + ", modifiedDate=" + this.modifiedDate + ", addedDate=" + this.addedDate + ", path='" + this.path + '\'' + ", size=" + this.size + ", latitude=" + getLatitude() + ", longitude=" + getLongitude() + ", encryptLatitude=" + this.encryptLatitude + ", encryptLongitude=" + this.encryptLongitude + ", uploaded=" + this.uploaded + ", takenDay='" + this.takenDay + '\'' + ", imageUploadCount=" + this.imageUploadCount + ", mime=" + this.mime + ", thumbnailPath=" + this.thumbnailPath + ", takenDateWithFormat=" + getTakenDateWithFormat() + '}';
  }
  
  /**
   * Write order must match the Parcel constructor field for field.
   */
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeLong(this.id);
    paramParcel.writeString(this.md5);
    paramParcel.writeLong(this.takenDate);
    paramParcel.writeLong(this.modifiedDate);
    paramParcel.writeLong(this.addedDate);
    paramParcel.writeString(this.path);
    paramParcel.writeLong(this.size);
    paramParcel.writeString(this.encryptLatitude);
    paramParcel.writeString(this.encryptLongitude);
    paramParcel.writeInt(this.uploaded);
    paramParcel.writeString(this.takenDay);
    paramParcel.writeInt(this.imageUploadCount);
    paramParcel.writeString(this.mime);
    paramParcel.writeString(this.thumbnailPath);
  }
}
