package com.hp.sdn.app.sentinel.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared JSON helpers.
 */
public final class JsonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }

    /**
     * Returns the field's value as a port number.
     *
     * @throws IllegalArgumentException unless it is an integer from 1 to 65535
     */
    public static int port(JsonNode node, String field) {
        JsonNode port = node.get(field);
        if (port == null || !port.isIntegralNumber() || !port.canConvertToInt()
                || port.asInt() < 1 || port.asInt() > 65535) {
            throw new IllegalArgumentException("Parameter " + field + " is missing or invalid");
        }
        return port.asInt();
    }

    /** Serializes the object to a JSON string. */
    public static String toJson(Object o) throws JsonProcessingException {
        return MAPPER.writeValueAsString(o);
    }
}
