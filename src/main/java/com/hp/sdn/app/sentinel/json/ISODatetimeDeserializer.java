/*
 * Turns a JSON value holding an ISO-8601 instant into epoch milliseconds for a Long property. Text
 * that is null or does not parse goes to the context's weird-string handler, which either fails or
 * supplies a replacement value.
 */
package com.hp.sdn.app.sentinel.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * Reads an ISO-8601 date-time (with zone offset) into milliseconds since the epoch.
 */
public class ISODatetimeDeserializer extends JsonDeserializer<Long> {

    @Override
    public Long deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        if (text != null) {
            try {
                // Trimming lets padded text parse. For example, "1970-01-01T00:00:01Z" gives 1000.
                return Instant.parse(text.trim()).toEpochMilli();
            } catch (DateTimeParseException e) {
                // reported below
            }
        }
        // Reached for null text and for parse failures alike; the handler normally throws, and any
        // value it does supply is cast to Long.
        return (Long) ctxt.handleWeirdStringValue(Long.class, text, "not an ISO-8601 date-time");
    }
}
