/*
 * Keeps the live list of uploads and turns upload events into Handler messages for the receiving
 * thread. Uploader callbacks look items up by key, update them under the list's lock, and post a
 * copy, so the receiver never holds the shared item. enqueue, dequeue, markCompleted and
 * markFailed do the same for whole Upload records. The message codes sent are 0 from onFileRead, 1
 * from onWriteStart, 2 from onWriteProgress, 3 from markCompleted, 4 from enqueue, 5 from dequeue
 * and 6 from markFailed. Without a Handler, state still changes but nothing is posted.
 */
package com.kakao.album.upload;

import android.os.Handler;

import com.google.common.collect.Iterables;
import com.kakao.album.R;
import com.kakao.album.api.ApiException;
import com.kakao.album.api.ErrorMessages;
import com.kakao.album.api.upload.ProgressListener;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Upload;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public final class UploadWatcher implements ProgressListener {

    private static final Logger log = Logger.getLogger("UploadWatcher");
    /**
     * A synchronized list locks single calls only; Guava iteration over it needs the explicit
     * synchronized blocks used below.
     */
    private final List<UploadItem> uploads = Collections.synchronizedList(new ArrayList<UploadItem>());
    /**
     * A plain list that receives copies of failed items from markFailed; markCompleted does not
     * add to it.
     */
    private final List<UploadItem> completedUploads = new ArrayList<UploadItem>();
    /**
     * May be null until setHandler is called; every post checks for it first.
     */
    private Handler handler;

    @Override
    public final void onFileRead(String key) {
        UploadItem found = null;
        // UPLOAD READY WHEN FILE PROCESSING
        synchronized (uploads) {
            // Iterables.find throws NoSuchElementException when no item matches, so events for
            // unknown keys are dropped silently.
            try {
                UploadItem clue = UploadItem.forKey(key);
                found = Iterables.find(uploads, clue);
                found.markPreparing();
            } catch (NoSuchElementException ignored) {
            }
        }

        try {
            // Posting happens after the lock is released, so the receiver does not run under the
            // list's lock.
            if (found != null && handler != null) {
                handler.sendMessage(handler.obtainMessage(0, 0, 0, found.copy()));
            }
        } catch (CloneNotSupportedException e) {
            Log2.warn(log, e);
        }
    }

    @Override
    public final void onWriteStart(String key, long totalBbyte) {
        UploadItem found = null;
        synchronized (uploads) {
            try {
                UploadItem clue = UploadItem.forKey(key);
                found = Iterables.find(uploads, clue);
                found.setTotalBytes(totalBbyte);
            } catch (NoSuchElementException ignored) {
            }
        }

        try {
            if (found != null && handler != null) {
                handler.sendMessage(handler.obtainMessage(1, 0, 0, found.copy()));
            }
        } catch (CloneNotSupportedException e) {
            Log2.warn(log, e);
        }
    }

    @Override
    public final void onWriteProgress(String key, long progressBytes) {
        UploadItem found = null;
        synchronized (uploads) {
            try {
                UploadItem clue = UploadItem.forKey(key);
                found = Iterables.find(uploads, clue);
                found.setUploadedBytes(progressBytes);
            } catch (NoSuchElementException ignored) {
            }
        }

        try {
            if (found != null && handler != null) {
                handler.sendMessage(handler.obtainMessage(2, 0, 0, found.copy()));
            }
        } catch (CloneNotSupportedException e) {
            Log2.warn(log, e);
        }
    }

    public final void enqueue(List<Upload> list) {
        List<UploadItem> newUploads = new ArrayList<UploadItem>();
        synchronized (uploads) {
            for (Upload upload : list) {
                UploadItem clue = new UploadItem(upload);
                // The new item acts as the predicate, so album id, checksum and key must all match
                // an existing item for it to be skipped; duplicates within the same list are
                // skipped too, because each item is added as the loop goes.
                if (!Iterables.any(uploads, clue)) {
                    uploads.add(clue);
                    newUploads.add(clue);
                }
            }
        }

        if (handler != null) {
            for (UploadItem item : newUploads) {
                try {
                    handler.sendMessage(handler.obtainMessage(4, 0, 0, item.copy()));
                } catch (CloneNotSupportedException e) {
                    Log2.warn(log, e);
                }
            }
        }
    }

    public final void dequeue(Upload upload) {
        // A full item built from the record, so matching needs album id, checksum and key.
        UploadItem clue = new UploadItem(upload);

        boolean found;
        synchronized (uploads) {
            // Removes every matching item and returns true if at least one was removed.
            found = Iterables.removeIf(uploads, clue);
        }

        if (found && handler != null) {
            try {
                // The posted copy comes from the newly built item, so it carries status init, not
                // the removed item's progress.
                handler.sendMessage(handler.obtainMessage(5, 0, 0, clue.copy()));
            } catch (CloneNotSupportedException e) {
                Log2.warn(log, e);
            }
        }
    }

    public final void markCompleted(List<Upload> list) {
        List<UploadItem> completes = new ArrayList<UploadItem>();
        synchronized (uploads) {
            for (Upload upload : list) {
                UploadItem clue = new UploadItem(upload);
                try {
                    UploadItem found = Iterables.find(uploads, clue);
                    // An item already in error keeps that status, but it is still collected and
                    // posted with code 3.
                    found.markComplete();
                    completes.add(found);
                } catch (NoSuchElementException ignored) {
                }
            }
        }

        if (handler != null) {
            for (UploadItem item : completes) {
                try {
                    handler.sendMessage(handler.obtainMessage(3, 0, 0, item.copy()));
                } catch (CloneNotSupportedException e) {
                    Log2.warn(log, e);
                }
            }
        }
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final void clearUploads() {
        // clear on a synchronized list takes the lock itself.
        this.uploads.clear();
    }

    public final void markFailed(List<Upload> list, Throwable throwable) {
        List<UploadItem> failed = new ArrayList<UploadItem>();
        synchronized (uploads) {
            for (Upload upload : list) {
                UploadItem clue = new UploadItem(upload);
                try {
                    UploadItem uploadItem = Iterables.find(uploads, clue);
                    // ApiExceptions get their mapped message; any other throwable gets the generic
                    // upload-error string.
                    uploadItem.markError(throwable instanceof ApiException
                            ? ErrorMessages.toErrorMessage(throwable)
                            : GlobalApplication.getInstance().getString(R.string.error_unkown_upload));
                    failed.add(uploadItem);
                } catch (NoSuchElementException ignored) {
                }
            }
        }

        for (UploadItem item : failed) {
            try {
                // Each failed item is copied twice: once into completedUploads and once into the
                // message.
                completedUploads.add(item.copy());

                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(6, 0, 0, item.copy()));
                }
            } catch (CloneNotSupportedException e) {
                Log2.warn(log, e);
            }
        }
    }

    /**
     * Returns the live synchronized list; anyone iterating it must hold its lock, as the methods
     * above do.
     */
    public final List<UploadItem> getUploads() {
        return uploads;
    }

    public final List<UploadItem> getCompletedUploads() {
        // Returns the live list itself, not a copy.
        return completedUploads;
    }

    public final void clearCompleted() {
        completedUploads.clear();
    }
}
