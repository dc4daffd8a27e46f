/*
 * Implements the generic REST client on top of a Spring RestTemplate. Public convenience methods
 * turn a relative path, a model class, or a class plus id into an absolute URL. They then funnel
 * into a few overridable request methods (requestWithArgs, requestListWithArgs, getPageWithBody,
 * postForObject, putForObject, removeForObject) that perform the exchange. Every exchange builds
 * its entity through buildEntity, which asks the subclass's createHeaders for fresh headers each
 * time. URLs derive from baseUrl, which always ends in a slash, and model-class paths are cached
 * after the first lookup. Paged results read the X-Kakao-EOS response header to decide whether
 * more data follows.
 */
package com.kakao.album.api;

import com.kakao.album.model2.ResourceName;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * The type Abstract restful api service.
 */
public abstract class AbstractRestfulApiService implements ApiClient {

    private static final Logger log = Logger.getLogger("AbstractRestfulApiService");

    /**
     * Ends with "/" once the constructor has run, so resolveUrl and resolvePath can append a
     * segment directly.
     */
    protected String baseUrl;
    protected HttpHeaders defaultHeaders;

    /**
     * Maps a model class to its absolute collection URL; resolvePath fills it lazily and checks it
     * before any annotation or name lookup.
     */
    protected ConcurrentMap<Class<?>, String> classNameToPath = new ConcurrentHashMap<Class<?>, String>();
    protected RestTemplate restTemplate;

    /**
     * Instantiates a new Abstract restful api service.
     *
     * @param baseUrl the base url
     */
    public AbstractRestfulApiService(RestTemplate restTemplate, String baseUrl) {
        this.restTemplate = restTemplate;
        this.baseUrl = baseUrl;
        // Normalizes the base, e.g. "base" becomes "base/" while "base/" stays as is; a null
        // baseUrl fails here with a NullPointerException.
        if (!this.baseUrl.endsWith("/")) {
            this.baseUrl += "/";
        }
    }

    @Override
    public final <T> T requestForObject(String path, Class<T> type) {
        return requestWithArgs(resolveUrl(path), type, null);
    }

    @Override
    public final <T> T getByIdWithParams(Class<T> type, Long id, Map<String, String> params) {
        // buildPath gives an absolute URL such as baseUrl + "photos/7"; the query string goes
        // after it, and the result is passed to requestWithArgs without resolveUrl.
        StringBuilder path = new StringBuilder(buildPath(type, id));
        StringBuilder idPathSuffix = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    // Keys and values are form-encoded, so params {tag="a b"} yield "?tag=a+b".
                    // The first entry gets "?" and later ones "&", in the map's iteration order.
                    String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                    String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                    if (idPathSuffix.length() != 0) {
                        idPathSuffix.append("&");
                    } else {
                        idPathSuffix.append("?");
                    }
                    idPathSuffix.append(key + "=" + value);
                } catch (UnsupportedEncodingException e) {
                    // If encoding fails, the entry is logged and left out, and the request still
                    // goes ahead with the remaining parameters.
                    Log2.error(log, "failed to url encoding ", e);
                }
            }
        }

        path.append(idPathSuffix.toString());
        return requestWithArgs(path.toString(), type, null);
    }

    @Override
    public final <T> T getById(Class<T> type, Long id) {
        return requestWithArgs(buildPath(type, id), type, null);
    }

    /**
     * Get paged response with a page size of 20 and an additional query parameter
     *
     * @param path       the path
     * @param type       the type
     * @param offset     offset
     * @param queryParam parameter appended after the limit key
     * @return the paged response
     */
    @Override
    public final <T> ApiResponse<T> getPagedResponseByKey(String path, Class<T> type, int offset, String queryParam) {
        StringBuilder queryString = new StringBuilder();
        // For offset 40 and queryParam "key=x" this builds "?offset=40&limit=20&key=x"; queryParam
        // is appended as given, without encoding.
        queryString.append(pagingQuery(offset, 20)).append("&").append(queryParam);
        path = resolveUrl(path) + queryString.toString();
        return getPageWithBody(path, type, null, offset);
    }

    @Override
    public final <T> ApiResponse<T> getPagedResponse(Class<?> type, Class<T> clz, int offset, int size) {
        // resolvePath gives the absolute collection URL of type, while clz is the class the body
        // is read into, so the two can differ.
        String path = resolvePath(type) + pagingQuery(offset, size);
        return getPageWithBody(path, clz, null, offset);
    }

    @Override
    public final <T> List<T> requestList(String path, Class<T> type) {
        return requestListWithArgs(resolveUrl(path), type, null);
    }

    @Override
    public final <T> ApiResponse<List<T>> getPagedList(String path, Class<T> type, int offset) {
        String pagedPath = resolveUrl(path);
        pagedPath += pagingQuery(offset, 100);
        // Calls exchangeGetArray directly rather than requestListWithArgs, so an override of
        // requestListWithArgs does not apply here; the page size is fixed at 100.
        ResponseEntity<T[]> response = exchangeGetArray(pagedPath, type, null);
        return new ApiResponse<List<T>>(Arrays.asList(response.getBody()), isNotEos(response), offset);
    }

    @Override
    public <T> T requestWithArgs(String path, Class<T> type, Object args) {
        Log2.debug(log, "GET request for Object[" + path + "]");
        if (args != null) {
            Log2.debug(log, "request Object " + args.toString());
        }

        ResponseEntity<T> response = exchangeGet(path, type, args);

        T result = response.getBody();
        Log2.debug(log, "result for GET request " + result.toString());
        return result;
    }

    /**
     * CRW returns paged response
     *
     * @param path         the path
     * @param type         the type
     * @param requestBody  the request object
     * @param currentIndex current index to calculate EOS
     * @return crw response
     */
    public <T> ApiResponse<T> getPageWithBody(String path, Class<T> type, Object requestBody, int currentIndex) {
        Log2.debug(log, "GET request for CRW [" + path + "]");
        if (requestBody != null) {
            Log2.debug(log, "request Object " + requestBody.toString());
        }

        ResponseEntity<T> response = exchangeGet(path, type, requestBody);
        // Passes the body, then true unless the response carries X-Kakao-EOS: true, then the
        // offset the caller supplied.
        ApiResponse<T> ret = new ApiResponse<T>(response.getBody(), isNotEos(response), currentIndex);

        Log2.debug(log, "result for GET request " + ret.getResult().toString());
        return ret;
    }

    private <T> ResponseEntity<T> exchangeGet(String url, Class<T> type, Object args) {
        HttpEntity<Object> requestEntity = buildEntity(args);
        return restTemplate.exchange(url, HttpMethod.GET, requestEntity, type);
    }

    /**
     * Request for a list with path and arguments
     *
     * @param path the path
     * @param type the element type
     * @param args the args
     * @return the list
     */
    @Override
    public <T> List<T> requestListWithArgs(String path, Class<T> type, Object args) {
        ResponseEntity<T[]> response = exchangeGetArray(path, type, args);
        return Arrays.asList(response.getBody());
    }

    @SuppressWarnings("unchecked")
    private <T> ResponseEntity<T[]> exchangeGetArray(String url, Class<T> type, Object args) {
        HttpEntity<Object> requestEntity = buildEntity(args);
        // A zero-length array of type yields the runtime class of T[], which lets RestTemplate
        // read a JSON array into it; the cast back to T[] is unchecked.
        Class<?> aClass = Array.newInstance(type, 0).getClass();
        Log2.debug(log, "GET request for array [" + url + "]");
        if (args != null) {
            Log2.debug(log, "request Object " + args.toString());
        }
        ResponseEntity<T[]> exchange = (ResponseEntity<T[]>) restTemplate.exchange(url, HttpMethod.GET, requestEntity, aClass);

        Log2.debug(log, "result for GET request " + ArrayUtils.toString(exchange.getBody()));
        return exchange;
    }

    private static boolean isNotEos(ResponseEntity<?> response) {
        // A missing header gives null, which does not equal "true", so the caller is told more
        // data may follow; the comparison ignores case.
        String eos = response.getHeaders().getFirst("X-Kakao-EOS");
        Log2.debug(log, "X-kakao-EOS=" + eos);
        return !"true".equalsIgnoreCase(eos);
    }

    @Override
    public final <T, S> T post(String path, S requestBody, Class<T> type) {
        // Resolves the relative path first, then goes through the overridable postForObject.
        return postForObject(resolveUrl(path), requestBody, type);
    }

    @Override
    public <T, S> T postForObject(String path, S requestBody, Class<T> type) {
        Log2.debug(log, "POST request  [" + path + "]");
        if (requestBody != null) {
            Log2.debug(log, "request Object " + requestBody.toString());
        }

        HttpEntity<S> requestEntity = buildEntity(requestBody);
        T response = restTemplate.exchange(path, HttpMethod.POST, requestEntity, type).getBody();

        if (Log2.isDebugEnabled() && response != null) {
            Log2.debug(log, "result for POST request " + response.toString());
        }
        return response;
    }

    @Override
    public final <T, S> T requestWithBody(Class<T> type, S body) {
        // Sends a PUT to the collection URL of type and reads the response into that same type.
        String path = resolvePath(type);
        return putForObject(path, body, type);
    }

    @Override
    public final <T, S> T put(String path, S body, Class<T> type) {
        return putForObject(resolveUrl(path), body, type);
    }

    @Override
    public <T, S> T putForObject(String path, S body, Class<T> type) {
        Log2.debug(log, "PUT request  [" + path + "]");
        if (body != null) {
            Log2.debug(log, "request Object " + body.toString());
        }

        HttpEntity<S> requestEntity = buildEntity(body);
        T result = restTemplate.exchange(path, HttpMethod.PUT, requestEntity, type).getBody();

        if (Log2.isDebugEnabled() && result != null) {
            Log2.debug(log, "result for PUT request " + result.toString());
        }
        return result;
    }

    @Override
    public final <T> T delete(String path, Class<T> type) {
        return removeForObject(resolveUrl(path), type);
    }

    @Override
    public final <T> void deleteById(Class<T> type, Long id) {
        // Void.class means the response body is not read into any object.
        removeForObject(buildPath(type, id), Void.class);
    }

    @Override
    public final <T, S> T exchangeForObject(String path, S body, Class<T> type) {
        // Unlike delete, this sends a body with the DELETE and calls restTemplate directly, so an
        // override of removeForObject is not involved.
        path = resolveUrl(path);
        Log2.debug(log, "DELETE request  [" + path + "]");
        if (body != null) {
            Log2.debug(log, "request Object " + body.toString());
        }

        HttpEntity<S> requestEntity = buildEntity(body);
        T response = restTemplate.exchange(path, HttpMethod.DELETE, requestEntity, type).getBody();

        if (Log2.isDebugEnabled() && response != null) {
            Log2.debug(log, "result for DELETE request " + response);
        }
        return response;
    }

    @Override
    public <T> T removeForObject(String path, Class<T> type) {
        Log2.debug(log, "DELETE request  [" + path + "]");
        HttpEntity<Object> requestEntity = buildEntity(null);
        T response = restTemplate.exchange(path, HttpMethod.DELETE, requestEntity, type).getBody();
        if (Log2.isDebugEnabled() && response != null) {
            Log2.debug(log, "result for DELETE request " + response);
        }
        return response;
    }

    /**
     * Builds a request entity with the default headers
     *
     * @param body the body
     * @return the request entity
     */
    private <S> HttpEntity<S> buildEntity(S body) {
        // createHeaders runs for every request, so a subclass can rebuild its headers between
        // calls.
        HttpHeaders headers = createHeaders();
        return new HttpEntity<S>(body, headers);
    }

    /**
     * Supplies the headers for each request entity; buildEntity calls it once per exchange.
     */
    public abstract HttpHeaders createHeaders();

    private String resolvePath(Class<?> type) {
        // A class annotated with ResourceName maps to baseUrl plus the annotation value. Otherwise
        // the lowercased simple name loses a trailing "request", then a trailing "list", and gains
        // an "s". For example, PhotoListRequest goes "photolistrequest", "photolist", "photo",
        // then baseUrl + "photos".
        String path = classNameToPath.get(type);
        if (path == null) {
            ResourceName annotation = type.getAnnotation(ResourceName.class);
            if (annotation != null) {
                path = baseUrl + annotation.value();
            } else {
                String clsName = type.getSimpleName().toLowerCase(Locale.ENGLISH);
                if (clsName.endsWith("request")) {
                    clsName = StringUtils.substringBefore(clsName, "request");
                }
                if (clsName.endsWith("list")) {
                    clsName = StringUtils.substringBefore(clsName, "list");
                }
                path = baseUrl + clsName + "s";
            }
            // Concurrent first lookups of one class may each compute the path; put keeps whichever
            // runs last.
            classNameToPath.put(type, path);
        }
        return path;
    }

    private String buildPath(Class<?> type, Long id) {
        // The id is appended as its decimal text; a null id gives the segment "null".
        return resolvePath(type) + "/" + id;
    }

    protected final String resolveUrl(String path) {
        // Only one leading slash is dropped, so "/albums" and "albums" both map to baseUrl +
        // "albums", while "//albums" keeps one slash.
        if (path.startsWith("/")) {
            path = StringUtils.substringAfter(path, "/");
        }
        return baseUrl + path;
    }

    /**
     * Always starts with "?", so it must be appended to a path with no query string yet; offset 0
     * and limit 20 give "?offset=0&limit=20".
     */
    private static String pagingQuery(int offset, int limit) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("?offset=").append(offset);
        queryString.append("&limit=").append(limit);
        return queryString.toString();
    }
}
