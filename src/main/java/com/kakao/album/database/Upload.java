/*
 * Describes one photo recorded for upload to an album, stored in the upload table through its
 * Column fields. Instances are made from a Meta, where fromMetaAuto sets insertType 1 and
 * fromMetaManual sets 2, or from a Photo marked as deleted. copy duplicates the stored fields into
 * a new object. As in Meta, coordinates exist both as encrypted strings for storage and as plain
 * doubles for JSON.
 */
package com.kakao.album.database;

import com.google.common.base.Predicate;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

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
  
  public static Upload fromMediaItem(Photo photo)
  {
    Upload upload = new Upload();
    upload.albumId = photo.albumId;
    upload.checksum = photo.checksum;
    // A Photo-based upload carries only the album and checksum and is flagged deleted = 1, while
    // both Meta factories set deleted = 0.
    upload.deleted = 1;
    return upload;
  }
  
  public static boolean isAutoInsert(Upload upload)
  {
    // True only for type 1, the value fromMetaAuto sets; null and the manual type 2 give false.
    return (upload != null) && (upload.insertType > 0) && (upload.insertType == 1);
  }
  
  @Override
  public boolean apply(Object other)
  {
    Upload upload = (Upload)other;
    // Matches on album, checksum and resourceId together; a null checksum on this object throws.
    return (this.albumId == upload.albumId) && (this.checksum.equals(upload.checksum)) && (this.resourceId == upload.resourceId);
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return copy();
  }
  
  public final Upload copy()
    throws CloneNotSupportedException
  {
    // rowId and the plain latitude and longitude are not copied, so the copy has rowId 0 and
    // coordinates 0 until they are set.
    Upload upload = new Upload();
    upload.albumId = this.albumId;
    upload.checksum = this.checksum;
    upload.filename = this.filename;
    upload.deviceUuid = this.deviceUuid;
    upload.timestamp = this.timestamp;
    upload.encryptLatitude = this.encryptLatitude;
    upload.encryptLongitude = this.encryptLongitude;
    upload.uploaded = this.uploaded;
    upload.insertType = this.insertType;
    upload.resourceId = this.resourceId;
    upload.deleted = this.deleted;
    upload.thumbnailPath = this.thumbnailPath;
    return upload;
  }
  
  public static Upload fromMetaAuto(Meta meta, String uuid, Album album)
  {
    Upload upload = new Upload();
    upload.filename = meta.path;
    upload.checksum = meta.md5;
    upload.deviceUuid = uuid;
    upload.timestamp = meta.takenDate;
    // Both the encrypted strings and the plain doubles are carried over; the encrypted ones are
    // null for a Meta built from a media cursor and not yet inserted.
    upload.encryptLatitude = meta.encryptLatitude;
    upload.encryptLongitude = meta.encryptLongitude;
    upload.latitude = meta.latitude;
    upload.longitude = meta.longitude;
    upload.albumId = album.id;
    upload.insertType = 1;
    upload.deleted = 0;
    upload.thumbnailPath = meta.thumbnailPath;
    return upload;
  }
  
  public static Upload fromMetaManual(Meta meta, String uuid, Album album)
  {
    Upload upload = new Upload();
    upload.filename = meta.path;
    upload.checksum = meta.md5;
    upload.deviceUuid = uuid;
    upload.timestamp = meta.takenDate;
    upload.encryptLatitude = meta.encryptLatitude;
    upload.encryptLongitude = meta.encryptLongitude;
    upload.latitude = meta.latitude;
    upload.longitude = meta.longitude;
    upload.albumId = album.id;
    // Identical to fromMetaAuto apart from insertType 2, which makes isAutoInsert return false.
    upload.insertType = 2;
    upload.deleted = 0;
    upload.thumbnailPath = meta.thumbnailPath;
    return upload;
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
