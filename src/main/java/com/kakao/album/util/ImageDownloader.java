package com.kakao.album.util;

import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves one photo from the media server to a stream (save to the device, share).
 */
public final class ImageDownloader {
    private static final Logger LOG = Logger.getLogger("ImageDownloader");

    /**
     * Writes the content at the URL to the stream.
     *
     * @return true if the whole content was written, false otherwise
     */
    public static boolean downloadUrl(String urlString, OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        NetworkUtils.configureHttpKeepAlive();
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setRequestProperty("Connection", "Close");
            in = new BufferedInputStream(new SkipFullyInputStream(urlConnection.getInputStream()), 8 * 1024);
            out = new BufferedOutputStream(outputStream, 8 * 1024);

            final byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            Log2.debug(LOG, "download url success from " + urlString);
            return true;
        } catch (final IOException e) {
            Log2.error(LOG, "download failed - " + urlString, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                // closing the buffered writer also closes the caller's stream
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }
}
