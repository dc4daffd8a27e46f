/*
 * Spring resource converter that reports file reads and upload writes to an optional
 * ProgressListener; with no listener it only logs. writeInternal calls onWriteStart once with the
 * total size, then onWriteProgress with the running byte count after each chunk.
 */
package com.kakao.album.api.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.ResourceHttpMessageConverter;

public final class ProgressiveResourceConverter extends ResourceHttpMessageConverter {

    private final Logger logger = Logger.getLogger("ProgressiveResourceHttpMessageConverter");

    private ProgressListener listener;

    public ProgressiveResourceConverter() {
    }

    public ProgressiveResourceConverter(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Resource readInternal(Class<? extends Resource> clazz, HttpInputMessage inputMessage) throws IOException {
        Resource resource = super.readInternal(clazz, inputMessage);
        if (listener != null) {
            // Called after super.readInternal returns, with the resource's file name.
            listener.onFileRead(resource.getFilename());
        }
        Log2.debug(logger, "read byte message");
        return resource;
    }

    // Copies the resource body in chunks so the listener can follow the upload progress
    @Override
    protected void writeInternal(Resource resource, HttpOutputMessage outputMessage) throws IOException {
        Log2.debug(logger, "start writing multipart file body");
        InputStream in = resource.getInputStream();
        OutputStream out = outputMessage.getBody();
        // This size goes only to onWriteStart; the copy loop reads until the end of the stream
        // whatever this value is.
        long size = resource.contentLength();
        // getFile needs a file-backed resource; other resources throw here before any bytes are
        // written.
        String path = resource.getFile().getPath();

        if (listener != null) {
            listener.onWriteStart(path, size);
        }

        try {
            byte[] buf = new byte[4096];
            int bytesRead;
            int total = 0;
            while ((bytesRead = in.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
                total += bytesRead;
                if (listener != null) {
                    // The value is cumulative: a 10000-byte file read in full 4096-byte chunks
                    // reports 4096, 8192, then 10000.
                    listener.onWriteProgress(path, total);
                }
            }
            out.flush();
        }
        finally {
            // Each close has its own try, so a failing input close still lets the output close,
            // and close errors never replace an exception from the copy.
            try {
                in.close();
            }
            catch (IOException ignored) {
            }
            try {
                out.close();
            }
            catch (IOException ignored) {
            }
        }
        outputMessage.getBody().flush();

        if (listener != null) {
            ProgressListener finishedListener = listener;
        }
    }
}
