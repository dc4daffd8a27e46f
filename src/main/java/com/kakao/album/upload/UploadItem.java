/*
 * Tracks one upload's status and byte progress around its own copy of an Upload record, and also
 * serves as a Guava Predicate that matches other items. Items are identified by a key derived from
 * album id and file name. Key-only probes made by forKey match on the key alone, while two full
 * items must also agree on album id and checksum. Once markError has been called, the other mark
 * and progress calls leave the status as error.
 */
package com.kakao.album.upload;

import com.google.common.base.Predicate;
import com.kakao.album.database.Upload;
import com.kakao.album.util.ImageUtils;

import java.io.File;

public final class UploadItem implements Predicate, Cloneable {

    public static enum UploadStatus {
        init,
        prepere,
        uploading,
        complete,
        error
    }

    /**
     * Holds the result of upload.copy(), not the caller's instance; it is null only for probes
     * made by forKey.
     */
    private final Upload source;
    private final String key;

    private long totalBytes;
    private long uploadedBytes;

    private UploadStatus status;
    private String errorMessage = "";

    public UploadItem(Upload upload) {
        Upload source;
        try {
            source = upload.copy();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        this.status = UploadStatus.init;
        File file = new File(source.filename);
        // The key uses only the file's name, not its directory: a file at /x/y/b.jpg in album 7 is
        // keyed from "7" and "b.jpg".
        this.key = ImageUtils.getTempFilePath(String.valueOf(source.albumId), file.getName());
        this.source = source;
    }

    /**
     * 업로드 리스너에서 받은 키로 검색하기 위한 객체를 만드는 생성자.
     */
    private UploadItem(String key) {
        this.key = key;
        this.source = null;
    }

    public final void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public final void setUploadedBytes(long uploadedBytes) {
        this.uploadedBytes = uploadedBytes;
        if (this.status != UploadStatus.error) {
            this.status = UploadStatus.uploading;
        }
    }

    public final int getProgress() {
        // Progress is a whole percentage: 250 of 1000 bytes gives 25; before a total is set it
        // reports 0.
        return this.totalBytes == 0 ? 0 : (int) ((float) this.uploadedBytes / (float) this.totalBytes * 100);
    }

    public final void markComplete() {
        if (this.status != UploadStatus.error) {
            this.status = UploadStatus.complete;
        }
    }

    public final void markPreparing() {
        if (this.status != UploadStatus.error) {
            this.status = UploadStatus.prepere;
        }
    }

    public final void markError(String errorMessage) {
        this.status = UploadStatus.error;
        this.errorMessage = errorMessage;
    }

    public final UploadStatus getStatus() {
        return status;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final int getOrder() {
        return source.resourceId;
    }

    /**
     * Goes through the public constructor, so the source is copied again and the key recomputed,
     * then the progress and status fields are carried over.
     */
    public final UploadItem copy() throws CloneNotSupportedException {
        UploadItem item = new UploadItem(source.copy());
        item.totalBytes = this.totalBytes;
        item.uploadedBytes = this.uploadedBytes;
        item.status = this.status;
        item.errorMessage = this.errorMessage;
        return item;
    }

    @Override
    public final boolean apply(Object obj) {
        // Any object other than an UploadItem fails this cast with a ClassCastException.
        UploadItem other = (UploadItem) obj;

        // Two full items must share album id, checksum and key; if either side is a key-only
        // probe, the key alone decides.
        if (other.source != null && this.source != null) {
            return this.source.albumId == other.source.albumId
                    && this.source.checksum.equals(other.source.checksum)
                    && key.equals(other.key);
        } else {
            return key.equals(other.key);
        }
    }

    public static UploadItem forKey(String key) {
        return new UploadItem(key);
    }

    public final Upload getSource() {
        return source;
    }

    public final String getPath() {
        return source.filename;
    }

    public final String getRemoteId() {
        return this.source.thumbnailPath;
    }


    @Override
    public final Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
}
