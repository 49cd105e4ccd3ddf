package com.hp.sdn.app.sentinel.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;

/**
 * Writes a time in milliseconds since the epoch as an ISO-8601 UTC date-time,
 * e.g. {@code 2015-03-01T10:15:30.000Z}.
 */
public class ISODatetimeSerializer extends JsonSerializer<Long> {

    @Override
    public void serialize(Long value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        gen.writeString(Instant.ofEpochMilli(value).toString());
    }
}
