package com.kakao.album.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip() that skips the whole count unless the stream ends: a network stream's skip may stop
 * short, or skip nothing, before the end.
 */
public final class SkipFullyInputStream extends FilterInputStream {

    public SkipFullyInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long total = 0L;
        while (total < n) {
            long skipped = in.skip(n - total);
            if (skipped == 0L) {
                // skip made no progress: read one byte to tell a pause from the end
                if (read() < 0) {
                    break;
                }
                skipped = 1L;
            }
            total += skipped;
        }
        return total;
    }
}
