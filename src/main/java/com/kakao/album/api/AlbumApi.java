/*
 * Extends ApiClient with album-specific calls: a multipart photo upload into an album, a single
 * file upload, a metadata update, and control of the token and cached headers used by every
 * request.
 */
package com.kakao.album.api;

import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.auth.TokenResponse;
import com.kakao.album.database.Meta;
import com.kakao.album.model2.Photo;

import java.io.File;
import java.util.List;

/**
 * 회원 인증 외 앨범 서비스 API
 */
public interface AlbumApi extends ApiClient {

    List<Photo> getPhotos(PhotosUploadRequest request, long albumId);

    String uploadFile(File file);

    void updateMetadata(List<Meta> metas);

    void setToken(TokenResponse token);

    void invalidateHeaders();
}
