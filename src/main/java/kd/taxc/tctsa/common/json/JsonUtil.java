/*
 * Converts objects to and from JSON text through one shared, preconfigured ObjectMapper; Jackson's
 * checked processing errors are rethrown unchecked as IllegalArgumentException with the cause
 * kept.
 */
package kd.taxc.tctsa.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON conversion. Dates are written as epoch milliseconds and whole numbers are read back as Long.
 */
public final class JsonUtil {

    /**
     * USE_LONG_FOR_INTS makes whole numbers read into untyped targets such as Object or Map values
     * come back as Long, so 5 reads as 5L rather than an Integer.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private JsonUtil() {
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, cls);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toJson(Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
