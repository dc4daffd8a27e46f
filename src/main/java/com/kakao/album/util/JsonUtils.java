/*
 * Wraps one shared Jackson ObjectMapper so callers can convert between JSON and objects without
 * checked exceptions: IOExceptions become JsonReadException or JsonWriteException. Release builds
 * turn off FAIL_ON_UNKNOWN_PROPERTIES, so extra JSON fields are ignored there, while other builds
 * keep Jackson's default of failing on them.
 */
package com.kakao.album.util;

import com.kakao.album.AppConfig;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public final class JsonUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        if (AppConfig.buildType == AppConfig.BuildType.Release) {
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
    }

    /**
     * Every caller gets this same instance, so configuring it here changes how readValue and
     * toJson behave everywhere.
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static <T> T readValue(String input, Class<T> valueClass) {
        try {
            return getMapper().readValue(input, valueClass);
        } catch (IOException e) {
            throw new JsonReadException(e);
        }
    }

    public static String toJson(Object object) {
        try {
            return getMapper().writeValueAsString(object);
        } catch (IOException e) {
            throw new JsonWriteException(e);
        }
    }

    public static final class JsonReadException extends RuntimeException {
        private static final long serialVersionUID = -2651564042039413190L;

        public JsonReadException(Throwable throwable) {
            super(throwable);
        }
    }

    public static final class JsonWriteException extends RuntimeException {
        private static final long serialVersionUID = 4975703115049362769L;

        public JsonWriteException(Throwable throwable) {
            super(throwable);
        }
    }
}
