/*
 * Callbacks for reading a file resource and for tracking the bytes written while it is sent.
 */
package com.kakao.album.api.upload;

public interface ProgressListener {

    void onFileRead(String path);

    void onWriteStart(String path, long total);

    void onWriteProgress(String path, long written);

}
