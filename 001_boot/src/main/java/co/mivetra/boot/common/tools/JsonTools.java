/*
 * Converts between objects and JSON through one ObjectMapper, built once when the class loads and
 * shared by all calls. Each method turns Jackson's checked processing errors into
 * UncheckedIOException, so callers deal with failures as runtime exceptions.
 */
package co.mivetra.boot.common.tools;

import co.mivetra.boot.config.JacksonConfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.List;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

public class JsonTools {

    // 与应用的ObjectMapper配置相同：JacksonConfig的日期时间格式，忽略未知属性
    private static final ObjectMapper MAPPER = createMapper();

    private JsonTools() {
    }

    private static ObjectMapper createMapper() {
        // The mapper is built outside Spring: a JacksonConfig is created directly and its
        // customizer is applied to a fresh builder. The application context's own ObjectMapper
        // bean is never used here.
        Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder();
        new JacksonConfig().javaTimeCustomizer().customize(builder);
        return builder.build();
    }

    public static String beanToJson(Object bean) {
        try {
            // Any serialization failure surfaces as UncheckedIOException wrapping the Jackson
            // exception.
            return MAPPER.writeValueAsString(bean);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T jsonToBean(String json, Class<T> clazz) {
        try {
            // Malformed JSON or a value that cannot bind to clazz is rethrown as
            // UncheckedIOException.
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> List<T> jsonToList(String json, Class<T> clazz) {
        try {
            // Builds a List-of-clazz type so that each element is bound to clazz, rather than
            // being left as a generic map.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
