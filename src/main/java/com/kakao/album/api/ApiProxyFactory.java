/*
 * Wraps an AlbumRestfulApiService in a JDK dynamic proxy of AlbumApi. Each call first checks
 * whether the access token is about to expire; if so, the token is refreshed through the
 * OAuthClient before the call is forwarded. One AtomicBoolean, shared by all handlers of a
 * factory, lets only one thread run a refresh at a time. Any failure, in the refresh or in the
 * call, is logged and rethrown as an ApiException.
 */
package com.kakao.album.api;

import android.text.TextUtils;

import com.google.common.base.Throwables;
import com.kakao.album.auth.OAuthClient;
import com.kakao.album.auth.TokenResponse;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates a dynamic proxy of {@link AlbumApi} that refreshes the access token
 * before a call when it is about to expire.
 */
public class ApiProxyFactory {
    private static final String[] API_METHOD_PREFIXES = {"getFor", "put", "post", "delete", "list"};
    private final Logger log = Logger.getLogger("AlbumApiProxy");
    private AlbumRestfulApiService service;
    private OAuthClient authService;
    /**
     * Shared by every handler this factory creates; true while a refresh is running.
     */
    private AtomicBoolean refreshing = new AtomicBoolean(false);

    public ApiProxyFactory(AlbumRestfulApiService service, OAuthClient authService) {
        this.service = service;
        this.authService = authService;
    }

    public final AlbumApi createProxy() {
        assert (service != null);
        InvocationHandler handler = new TokenRefreshHandler(service);
        // The proxy implements only AlbumApi, so methods found only on the service class, such as
        // isTokenExpiring, are not reachable through it.
        return (AlbumApi) Proxy.newProxyInstance(
                AlbumApi.class.getClassLoader(),
                new Class[]{AlbumApi.class},
                handler);
    }

    public final class TokenRefreshHandler implements InvocationHandler {
        private AlbumRestfulApiService service;

        public TokenRefreshHandler(AlbumRestfulApiService service) {
            this.service = service;
        }

        @Override
        public final Object invoke(Object o, Method method, Object[] args) throws Throwable {
            try {
                // Runs before every proxied method, including setToken and invalidateHeaders.
                if (service.isTokenExpiring()) {
                    Log2.info(log, "access token is expired");
                    // Only the thread that flips the flag from false performs the refresh; other
                    // threads do not wait and proceed with the current token.
                    boolean getAndSet = refreshing.getAndSet(true);
                    if (!getAndSet) {
                        Log2.debug(log, "+++ start refresh token ");
                        try {
                            TokenResponse newToken = authService.refreshAccessToken(service.getToken());
                            // 리턴된 토큰의 refresh token이 없을 경우 이전 refresh token을 대신 사용
                            if (TextUtils.isEmpty(newToken.refreshToken)) {
                                newToken.refreshToken = service.getToken().refreshToken;
                            }
                            // setToken marks the headers dirty, so the next request rebuilds the
                            // Authorization header.
                            service.setToken(newToken);
                        } finally {
                            // Resets the flag even when the refresh throws; that exception then
                            // reaches the outer catch, and the API call is not made.
                            refreshing.compareAndSet(true, false);
                        }
                        Log2.debug(log, "--- finish refresh token ");
                    } else {
                        Log2.debug(log, "in processing refresh token");
                    }
                }

                return method.invoke(service, args);
            } catch (Throwable e) {
                Log2.error(log, "api invoke fail", e);
                // Reflection wraps exceptions thrown by the service in InvocationTargetException,
                // so the cause is unwrapped first.
                Throwable retThr = e instanceof InvocationTargetException ? e.getCause() : e;

                // An ApiException is rethrown unchanged; anything else, checked exceptions
                // included, is wrapped in a new ApiException.
                Throwables.propagateIfInstanceOf(retThr, ApiException.class);

                throw new ApiException("fail to call api", retThr);
            }
        }
    }
}
