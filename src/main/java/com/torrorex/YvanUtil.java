/*
 * Writes values as JSON through one shared Jackson mapper. Jackson's checked exception becomes an
 * unchecked IllegalArgumentException that keeps the cause.
 */
package com.torrorex;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared helpers of the platform.
 */
public final class YvanUtil {

    /**
     * Every call shares this mapper, and the shown code never changes its configuration.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private YvanUtil() {
    }

    /**
     * Writes a value as JSON text.
     */
    public static String toJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot write JSON: " + e.getMessage(), e);
        }
    }
}
