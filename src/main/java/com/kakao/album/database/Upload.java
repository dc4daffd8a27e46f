package com.kakao.album.database;

import com.google.common.base.Predicate;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A row of "upload". As a Predicate, it matches another Upload with the same albumId, checksum and
 * resourceId.
 */
@Table(name="upload")
public class Upload
  implements Predicate, Cloneable
{
  @Column(name="albumid")
  public long albumId;
  @Column(name="checksum")
  public String checksum;
  @Column(name="deleted")
  public int deleted;
  @Column(name="deviceUuid")
  public String deviceUuid;
  @Column(name="filename")
  public String filename;
  @Column(name="insert_type")
  public int insertType;
  @Column(name="latitude")
  @JsonIgnore
  public String encryptLatitude;
  @Column(name="longitude")
  @JsonIgnore
  public String encryptLongitude;
  @Column(name="id", ignoreOnWrite=true)
  public long rowId;
  @Column(name="resource_id", ignoreOnWrite=true)
  @JsonIgnore
  public int resourceId;
  @Column(name="thumbnail_path")
  @JsonIgnore
  public String thumbnailPath;
  @Column(name="timestamp")
  public long timestamp;
  @Column(name="uploaded")
  public int uploaded;
  public double latitude;
  public double longitude;
  
  /**
   * Only albumId and checksum are taken from the photo, and the copy is marked deleted = 1.
   */
  public static Upload fromMediaItem(Photo paramPhoto)
  {
    Upload localUpload = new Upload();
    localUpload.albumId = paramPhoto.albumId;
    localUpload.checksum = paramPhoto.checksum;
    localUpload.deleted = 1;
    return localUpload;
  }
  
  /**
   * True only when insertType is 1, the value fromMetaAuto sets. A null argument gives false.
   */
  public static boolean isAutoInsert(Upload paramUpload)
  {
    return (paramUpload != null) && (paramUpload.insertType > 0) && (paramUpload.insertType == 1);
  }
  
  @Override
  public boolean apply(Object paramObject)
  {
    Upload localUpload = (Upload)paramObject;
    return (this.albumId == localUpload.albumId) && (this.checksum.equals(localUpload.checksum)) && (this.resourceId == localUpload.resourceId);
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return copy();
  }
  
  /**
   * rowId, latitude and longitude are not copied and stay at their defaults.
   */
  public final Upload copy()
    throws CloneNotSupportedException
  {
    Upload localUpload = new Upload();
    localUpload.albumId = this.albumId;
    localUpload.checksum = this.checksum;
    localUpload.filename = this.filename;
    localUpload.deviceUuid = this.deviceUuid;
    localUpload.timestamp = this.timestamp;
    localUpload.encryptLatitude = this.encryptLatitude;
    localUpload.encryptLongitude = this.encryptLongitude;
    localUpload.uploaded = this.uploaded;
    localUpload.insertType = this.insertType;
    localUpload.resourceId = this.resourceId;
    localUpload.deleted = this.deleted;
    localUpload.thumbnailPath = this.thumbnailPath;
    return localUpload;
  }
  
  /**
   * Builds an entry with insertType 1, not deleted. Both the encrypted and the plain coordinates
   * are taken as the Meta holds them.
   */
  public static Upload fromMetaAuto(Meta paramMeta, String paramString, Album paramAlbum)
  {
    Upload localUpload = new Upload();
    localUpload.filename = paramMeta.path;
    localUpload.checksum = paramMeta.md5;
    localUpload.deviceUuid = paramString;
    // The Meta's takenDate in milliseconds, in whole seconds when the Meta was read from a media
    // cursor.
    localUpload.timestamp = paramMeta.takenDate;
    localUpload.encryptLatitude = paramMeta.encryptLatitude;
    localUpload.encryptLongitude = paramMeta.encryptLongitude;
    localUpload.latitude = paramMeta.latitude;
    localUpload.longitude = paramMeta.longitude;
    localUpload.albumId = paramAlbum.id;
    localUpload.insertType = 1;
    localUpload.deleted = 0;
    localUpload.thumbnailPath = paramMeta.thumbnailPath;
    return localUpload;
  }
  
  /**
   * Same as fromMetaAuto except that insertType is 2.
   */
  public static Upload fromMetaManual(Meta paramMeta, String paramString, Album paramAlbum)
  {
    Upload localUpload = new Upload();
    localUpload.filename = paramMeta.path;
    localUpload.checksum = paramMeta.md5;
    localUpload.deviceUuid = paramString;
    localUpload.timestamp = paramMeta.takenDate;
    localUpload.encryptLatitude = paramMeta.encryptLatitude;
    localUpload.encryptLongitude = paramMeta.encryptLongitude;
    localUpload.latitude = paramMeta.latitude;
    localUpload.longitude = paramMeta.longitude;
    localUpload.albumId = paramAlbum.id;
    localUpload.insertType = 2;
    localUpload.deleted = 0;
    localUpload.thumbnailPath = paramMeta.thumbnailPath;
    return localUpload;
  }
  
  @JsonProperty("latitude")
  public double getLatitude()
  {
    return this.latitude;
  }
  
  @JsonProperty("longitude")
  public double getLongitude()
  {
    return this.longitude;
  }
  
  @Override
  public String toString()
  {
    return "Upload{id=" + this.rowId + ", filename='" + this.filename + '\'' + ", checksum='" + this.checksum + '\'' + ", deviceUUID='" + this.deviceUuid + '\'' + ", timestamp=" + this.timestamp + ", encryptLatitude='" + this.encryptLatitude + '\'' + ", encryptLongitude='" + this.encryptLongitude + '\'' + ", latitude='" + getLatitude() + '\'' + ", longitude='" + getLongitude() + '\'' + ", uploaded=" + this.uploaded + ", albumId=" + this.albumId + ", insertType=" + this.insertType + ", resourceId=" + this.resourceId + ", deleted=" + this.deleted + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", thumbnailPath=" + this.thumbnailPath + '}';
  }
}
