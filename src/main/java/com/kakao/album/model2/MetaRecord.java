/*
 * Flat JSON record of one Meta row. fromMeta copies a Meta into it, and the record's JSON, through
 * BaseModel, is what crosses an Intent. A column added to Meta reaches the other side only if it
 * gets a field here, a line in fromMeta and a matching read in Meta.fromMetaRecord.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import com.kakao.album.database.Meta;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JSON form of one database.Meta row (Meta itself hides its columns from JSON). Meta.fromMetaRecord
 * turns it back; latitude and longitude are not carried.
 */
public class MetaRecord extends BaseModel {
    public static final Parcelable.Creator<MetaRecord> CREATOR = createCreator(MetaRecord.class);

    @JsonProperty("id")
    public long id;
    @JsonProperty("md5")
    public String md5;
    @JsonProperty("takenDate")
    public long takenDate;
    @JsonProperty("modifiedDate")
    public long modifiedDate;
    @JsonProperty("addedDate")
    public long addedDate;
    @JsonProperty("path")
    public String path;
    @JsonProperty("size")
    public long size;
    /**
     * The encrypted coordinate strings are copied as they are, never decoded here.
     */
    @JsonProperty("encryptLatitude")
    public String encryptLatitude;
    @JsonProperty("encryptLongitude")
    public String encryptLongitude;
    @JsonProperty("uploaded")
    public int uploaded;
    @JsonProperty("takenDay")
    public String takenDay;
    @JsonProperty("imageUploadCount")
    public int imageUploadCount;
    @JsonProperty("mime")
    public String mime;
    @JsonProperty("thumbnailPath")
    public String thumbnailPath;

    public MetaRecord() {
    }

    /**
     * Copies all fourteen fields one by one from the given Meta; a null meta throws
     * NullPointerException at the first read.
     */
    public static MetaRecord fromMeta(Meta meta) {
        MetaRecord record = new MetaRecord();
        record.id = meta.id;
        record.md5 = meta.md5;
        record.takenDate = meta.takenDate;
        record.modifiedDate = meta.modifiedDate;
        record.addedDate = meta.addedDate;
        record.path = meta.path;
        record.size = meta.size;
        record.encryptLatitude = meta.encryptLatitude;
        record.encryptLongitude = meta.encryptLongitude;
        record.uploaded = meta.uploaded;
        record.takenDay = meta.takenDay;
        record.imageUploadCount = meta.imageUploadCount;
        record.mime = meta.mime;
        record.thumbnailPath = meta.thumbnailPath;
        return record;
    }

    @Override
    public String toString() {
        // Prints only id, md5, path and takenDay of the fourteen fields.
        return "MetaRecord { id=" + id + ", md5=" + md5 + ", path=" + path + ", takenDay=" + takenDay + "}";
    }
}
