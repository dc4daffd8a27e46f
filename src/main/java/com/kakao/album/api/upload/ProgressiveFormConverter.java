/*
 * Multipart form converter whose file parts are written by ProgressiveResourceConverter, so a
 * listener can follow upload progress.
 */
package com.kakao.album.api.upload;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.MultiValueMap;

public final class ProgressiveFormConverter extends FormHttpMessageConverter implements
        HttpMessageConverter<MultiValueMap<String, ?>> {

    private final ProgressiveResourceConverter converter;

    public ProgressiveFormConverter() {
        converter = new ProgressiveResourceConverter();
        initPartConverters();
    }

    /**
     * Replaces the default part converters with these three. The form converter uses the first one
     * that can write a part's type, so Resource parts reach the progressive converter.
     */
    private void initPartConverters() {
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new ByteArrayHttpMessageConverter());
        StringHttpMessageConverter stringConverter = new StringHttpMessageConverter();
        // Stops the string converter from adding an Accept-Charset header to each text part.
        stringConverter.setWriteAcceptCharset(false);
        converters.add(stringConverter);
        converters.add(converter);
        setPartConverters(converters);
    }

    public ProgressiveFormConverter(ProgressListener listener) {
        // A null listener is rejected; use the no-arg constructor to build one without progress
        // callbacks.
        if (listener == null) {
            throw new IllegalArgumentException("empty progress listener");
        }
        converter = new ProgressiveResourceConverter(listener);
        initPartConverters();
    }
}
