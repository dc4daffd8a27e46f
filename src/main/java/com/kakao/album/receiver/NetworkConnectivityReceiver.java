package com.kakao.album.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.kakao.album.AppConfig;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Watches connectivity changes (registered in code by register). Each time a network comes up
 * and the API host is https, it tries an https request to it and logs whether it gets through
 * (isHttpsAvailable). https counts as available until a try fails. The API service keeps https
 * either way, since its requests carry the bearer token.
 */
public final class NetworkConnectivityReceiver extends BroadcastReceiver {
    private static final Logger LOG = Logger.getLogger("NetworkConnectivityReceiver");

    private static volatile boolean httpsAvailable = true;

    public static void register(Context context) {
        context.registerReceiver(new NetworkConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean isHttpsAvailable() {
        return httpsAvailable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected() || !AppConfig.apiHost.startsWith("https")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                httpsAvailable = tryHttps(AppConfig.apiHost);
                Log2.info(LOG, "https available : " + httpsAvailable);
            }
        }, "https-check").start();
    }

    /**
     * Any answer over https, whatever its status, shows https gets through.
     */
    static boolean tryHttps(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
