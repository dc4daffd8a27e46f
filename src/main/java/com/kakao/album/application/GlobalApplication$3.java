package com.kakao.album.application;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * Delegates every call to the default SSL socket factory. GlobalApplication.onCreate registers it
 * as the https scheme.
 */
final class GlobalApplication$3 implements LayeredSocketFactory {


    final GlobalApplication application;

    SSLSocketFactory sslSocketFactory;

    GlobalApplication$3(GlobalApplication application) {
        this.application = application;
        this.sslSocketFactory = SSLSocketFactory.getSocketFactory();
    }

    @Override
    public final Socket createSocket() throws IOException {
        return sslSocketFactory.createSocket();
    }

    @Override
    public final Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress,
                                      int localPort, HttpParams params) throws IOException {
        return sslSocketFactory.connectSocket(socket, host, port, localAddress, localPort, params);
    }

    @Override
    public final boolean isSecure(Socket socket) throws IllegalArgumentException {
        return sslSocketFactory.isSecure(socket);
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // writes the requested host name into the socket's address before layering SSL on it
        try {
            // Sets the private field on the socket's InetAddress, so a later getHostName() on that
            // address returns the requested host instead of resolving one.
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(socket.getInetAddress(), host);
        } catch (Exception e) {
            // best effort: on failure the socket is layered unchanged
        }
        return sslSocketFactory.createSocket(socket, host, port, autoClose);
    }
}
