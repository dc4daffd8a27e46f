/*
 * Declares the HTTP operations the API layer offers. Each returns the response body converted to a
 * class the caller passes in, or a list of that class.
 */
package com.kakao.album.api;

import java.util.List;
import java.util.Map;

/**
 * The paged methods return ApiResponse, whose constructor is package-private, so only code in this
 * package can build those results.
 */
public interface ApiClient {

    <T, S> T requestWithBody(Class<T> clazz, S requestBody);

    <T> T requestForObject(String path, Class<T> clazz);

    <T> T requestWithArgs(String path, Class<T> clazz, Object requestBody);

    <T> List<T> requestList(String path, Class<T> clazz);

    <T> List<T> requestListWithArgs(String path, Class<T> clazz, Object requestBody);

    <T> void deleteById(Class<T> clazz, Long id);

    <T> T delete(String path, Class<T> clazz);

    <T> T getById(Class<T> clazz, Long albumId);

    <T> T getByIdWithParams(Class<T> clazz, Long id, Map<String, String> urlVariables);

    <T, S> T put(String path, S requestBody, Class<T> clazz);

    <T> T removeForObject(String path, Class<T> clazz);

    <T, S> T post(String path, S requestBody, Class<T> clazz);

    <T, S> T putForObject(String path, S requestBody, Class<T> clazz);

    <T, S> T postForObject(String path, S requestBody, Class<T> clazz);

    <T, S> T exchangeForObject(String path, S requestBody, Class<T> clazz);

    <T> ApiResponse<List<T>> getPagedList(String path, Class<T> clazz, int pageNum);

    <T> ApiResponse<T> getPagedResponse(Class<?> holderClass, Class<T> clazz, int albumId, int pageNum);

    <T> ApiResponse<T> getPagedResponseByKey(String key, Class<T> clazz, int albumId, String pageKey);
}
