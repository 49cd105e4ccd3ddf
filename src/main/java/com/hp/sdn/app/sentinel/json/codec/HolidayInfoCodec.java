/*
 * Converts a holiday to and from a JSON object whose date is a yyyy-MM-dd string. decode checks
 * that name and date are strings, turns any present id into text, and reports bad dates as
 * JsonCodecException with the parse error as cause.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * JSON codec for {@link HolidayInfo}: {"id": "...", "name": "...", "date": "2024-12-25"}; the id
 * is optional on decoding.
 */
public class HolidayInfoCodec extends JsonCodec<HolidayInfo> {

    static final String ID = "id";
    static final String NAME = "name";
    static final String DATE = "date";

    @Override
    public ObjectNode encode(HolidayInfo holiday) {
        ObjectNode node = mapper.createObjectNode();
        node.put(ID, holiday.getId());
        node.put(NAME, holiday.getName());
        // LocalDate.toString writes the yyyy-MM-dd form that LocalDate.parse in decode reads back.
        node.put(DATE, holiday.getDate().toString());
        return node;
    }

    @Override
    public HolidayInfo decode(ObjectNode node) {
        JsonNode name = node.get(NAME);
        JsonNode date = node.get(DATE);
        // Numbers and nulls fail isTextual, so a date written as 20241225 is rejected here rather
        // than parsed.
        if (name == null || !name.isTextual() || date == null || !date.isTextual()) {
            throw new JsonCodecException("Holiday JSON needs the strings name and date: " + node);
        }
        JsonNode id = node.get(ID);
        try {
            // An absent id or a JSON null id becomes null, and any other id is taken as text, e.g.
            // 7 becomes "7".
            return new HolidayInfo(id == null || id.isNull() ? null : id.asText(), name.asText(),
                    LocalDate.parse(date.asText()));
        } catch (DateTimeParseException e) {
            // Calendar-invalid text such as "2024-02-30" also ends up here.
            throw new JsonCodecException("Invalid holiday date (yyyy-MM-dd): " + date.asText(), e);
        }
    }
}
