package com.kakao.album.util;

import com.kakao.album.service.ImageDownloadService;

import java.io.OutputStream;

/**
 * Saves one photo from the media server to a stream (save to the device, share), the way the
 * download service saves each photo.
 */
public final class ImageDownloader {

    /**
     * Writes the content at the URL to the stream, then closes it.
     *
     * @return true if the whole content was written, false otherwise
     */
    public static boolean downloadUrl(String urlString, OutputStream outputStream) {
        return ImageDownloadService.downloadUrl(urlString, outputStream);
    }
}
