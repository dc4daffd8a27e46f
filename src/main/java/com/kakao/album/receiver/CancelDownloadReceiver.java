package com.kakao.album.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the download service for "com.kakao.album.action.cancelDownload", which the
 * cancel button of its notification broadcasts.
 */
public final class CancelDownloadReceiver extends BroadcastReceiver {

    public interface DownloadCancelListener {
        void cancel();
    }

    private final DownloadCancelListener listener;

    public CancelDownloadReceiver(DownloadCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.kakao.album.action.cancelDownload".equals(intent.getAction())) {
            listener.cancel();
        }
    }
}
