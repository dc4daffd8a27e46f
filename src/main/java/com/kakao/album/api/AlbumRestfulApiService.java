package com.kakao.album.api;

import android.os.Build;

import com.kakao.album.AppConfig;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.TokenResponse;
import com.kakao.album.database.Meta;
import com.kakao.album.model2.Photo;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.util.JsonUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The Class AlbumRestfulApiService.
 */
public final class AlbumRestfulApiService extends AbstractRestfulApiService implements AlbumApi {

    private static final Logger log = Logger.getLogger("AlbumRestfulApiServiceImpl");

    private TokenResponse token;
    private boolean headersDirty;
    private final String httpsScheme = "https";
    private final String httpScheme = "http";

    /**
     * Instantiates a new rest api service.
     *
     * @param baseUrl the base url
     * @param token   OAuth token for using Restful api
     */
    public AlbumRestfulApiService(RestTemplate restTemplate, String baseUrl, TokenResponse token) {
        super(restTemplate, baseUrl);
        this.token = token;
        createHeaders();
    }

    @Override
    public final HttpHeaders createHeaders() {
        if (defaultHeaders == null || headersDirty) {
            final DataLocalUser user = GlobalApplication.getInstance().getLocalUser();
            // Add default headers
            defaultHeaders = new HttpHeaders();
            defaultHeaders.set("Connection", "Close");
            defaultHeaders.set("User-Agent", AppConfig.getUserAgent());
            defaultHeaders.setContentType(MediaType.APPLICATION_JSON);
            defaultHeaders.add("X-Kakao-TZOffset", String.valueOf(AppConfig.timezoneOffsetHours));

            // DataLocalUser 에서 가져온 정보 추가
            StringBuilder sb = new StringBuilder();
            sb.append("Android-").append(Build.VERSION.RELEASE)
                    .append(":").append(user.getUuid())
                    .append(";").append("gcm")
                    .append(";").append(user.getGcmToken());
            defaultHeaders.add("X-Kakao-DeviceInfo", sb.toString());
            defaultHeaders.add("X-Kakao-AppVersion", GlobalApplication.getInstance().getVersionName());

            // access_token 추가
            defaultHeaders.add("Authorization", "Bearer " + token.accessToken);

            // country/language code 추가
            defaultHeaders.add("X-Kakao-Country", AppConfig.countryCode);
            defaultHeaders.add("accept-language", AppConfig.languageCode);

            // header names only, so that the access token is not written to the log
            Log2.debug(log, "generated default header=" + defaultHeaders.keySet());
        }
        headersDirty = false;

        return defaultHeaders;
    }

    @Override
    public final void invalidateHeaders() {
        headersDirty = true;
    }

    @Override
    public final List<Photo> getPhotos(PhotosUploadRequest uploadRequest, long albumId) {
        final MultiValueMap<String, Object> multipartRequest = new LinkedMultiValueMap<String, Object>();

        multipartRequest.add("json", JsonUtils.toJson(uploadRequest));

        for (File file : uploadRequest.files) {
            multipartRequest.add("photo", new FileSystemResource(file));
        }
        Log2.debug(log, "PUT request " + AppConfig.photosUrl + uploadRequest.toString());

        HttpHeaders headers = buildMultipartHeaders();

        HttpEntity<MultiValueMap<String, Object>> req = new HttpEntity<MultiValueMap<String, Object>>(multipartRequest, headers);

        Photo[] result = restTemplate.exchange(AppConfig.photosUrl, HttpMethod.PUT, req, Photo[].class, albumId).getBody();
        if (Log2.isDebugEnabled() && result != null) {
            Log2.debug(log, "result for PUT request " + ArrayUtils.toString(result));
        }
        return Arrays.asList(result);
    }

    private HttpHeaders buildMultipartHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.putAll(createHeaders());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return headers;
    }

    /**
     * Replaces the token and marks the default headers for regeneration.
     *
     * @param token the token
     */
    @Override
    public final void setToken(TokenResponse token) {
        headersDirty = true;
        this.token = token;
    }

    public final boolean isTokenExpiring() {
        if (token.expiration != null) {
            // 만료 시점까지 10초 미만이 남은 경우 refresh 대상으로 판단한다
            long gap = token.expiration - System.currentTimeMillis();
            Log2.debug(log, "remain time(min) " + gap / 1000 / 60);
            if (gap < 10000L) {
                return true;
            }
        }
        return false;
    }

    public final TokenResponse getToken() {
        return token;
    }

    /**
     * Every request API passes its URL through applyHttpFallback, which keeps https as it is.
     *
     * @param path the path
     * @param type the type
     * @param args the args
     * @return the object
     */
    @Override
    public final <T> T requestWithArgs(String path, Class<T> type, Object args) {
        return super.requestWithArgs(applyHttpFallback(path), type, args);
    }

    @Override
    public final <T> List<T> requestListWithArgs(String path, Class<T> type, Object args) {
        return super.requestListWithArgs(applyHttpFallback(path), type, args);
    }

    @Override
    public final <T, S> T postForObject(String path, S requestBody, Class<T> type) {
        return super.postForObject(applyHttpFallback(path), requestBody, type);
    }

    @Override
    public final <T, S> T putForObject(String path, S body, Class<T> type) {
        return super.putForObject(applyHttpFallback(path), body, type);
    }

    @Override
    public final <T> T removeForObject(String path, Class<T> type) {
        return super.removeForObject(applyHttpFallback(path), type);
    }

    @Override
    public final <T> ApiResponse<T> getPageWithBody(String path, Class<T> type, Object args, int currentIndex) {
        return super.getPageWithBody(applyHttpFallback(path), type, args, currentIndex);
    }

    private static String applyHttpFallback(String path) {
        // Every request carries the bearer token, so an https URL stays https even while
        // the connectivity check finds https unreachable.
        return path;
    }

    /**
     * Uploads a file as multipart form data.
     *
     * @param file the file to upload
     * @return the response body
     */
    @Override
    public final String uploadFile(final File file) {
        final MultiValueMap<String, Object> multipartRequest = new LinkedMultiValueMap<String, Object>();
        multipartRequest.add("upload", new FileSystemResource(file));
        final String profileUrl = applyHttpFallback(AppConfig.profileUrl);

        Log2.debug(log, "POST request " + profileUrl + " , file path = " + file.getAbsolutePath());
        final HttpHeaders headers = buildMultipartHeaders();
        final HttpEntity<MultiValueMap<String, Object>> req = new HttpEntity<MultiValueMap<String, Object>>(multipartRequest, headers);
        return restTemplate.exchange(profileUrl, HttpMethod.POST, req, String.class).getBody();
    }

    /**
     * Upload metadata of photos
     *
     * @param metas metadata of photos
     */
    @Override
    public final void updateMetadata(final List<Meta> metas) {
        final String path = resolveUrl("/metadata");
        super.putForObject(path, metas, Meta.class);
    }
}
