/*
 * Converts a named schedule of weekly time ranges to and from JSON. encode writes each range's
 * start and end times and its days in weekday order. decode validates as it builds: a non-blank
 * name, a non-empty ranges array, and for each range a parseable start strictly before its end
 * plus at least one known day. Parse and enum errors are rethrown as JsonCodecException with the
 * cause.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.model.ScheduleInfo.TimeRange;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * JSON codec for {@link ScheduleInfo}: {"id": "...", "name": "...",
 * "ranges": [{"start": "08:00", "end": "17:30", "days": ["MONDAY", "FRIDAY"]}, ...]}.
 * On decoding the id is optional; a schedule needs a name and at least one range, each range a
 * start before its end and at least one day.
 */
public class ScheduleInfoCodec extends JsonCodec<ScheduleInfo> {

    static final String ID = "id";
    static final String NAME = "name";
    static final String RANGES = "ranges";
    static final String START = "start";
    static final String END = "end";
    static final String DAYS = "days";

    @Override
    public ObjectNode encode(ScheduleInfo schedule) {
        ObjectNode node = mapper.createObjectNode();
        node.put(ID, schedule.getId());
        node.put(NAME, schedule.getName());
        ArrayNode ranges = node.putArray(RANGES);
        for (TimeRange r : schedule.getRanges()) {
            ObjectNode range = ranges.addObject();
            // LocalTime.toString omits zero seconds, e.g. 08:00 rather than 08:00:00, and
            // LocalTime.parse in decode accepts that form.
            range.put(START, r.getStartTime().toString());
            range.put(END, r.getEndTime().toString());
            ArrayNode days = range.putArray(DAYS);
            // Copying into an EnumSet writes the days from MONDAY to SUNDAY whatever order getDays
            // uses. decode never builds a range with an empty day set.
            for (DayOfWeek d : EnumSet.copyOf(r.getDays())) {
                days.add(d.name());
            }
        }
        return node;
    }

    @Override
    public ScheduleInfo decode(ObjectNode node) {
        JsonNode name = node.get(NAME);
        // A name of only spaces is rejected as if it were missing.
        if (name == null || !name.isTextual() || name.asText().trim().isEmpty()) {
            throw new JsonCodecException("Schedule JSON is missing required " + NAME + ": " + node);
        }
        JsonNode ranges = node.get(RANGES);
        // An empty array is refused, so every decoded schedule has at least one range.
        if (ranges == null || !ranges.isArray() || ranges.size() == 0) {
            throw new JsonCodecException("Schedule JSON needs a non-empty " + RANGES + " array: " + node);
        }
        List<TimeRange> list = new ArrayList<>();
        try {
            for (JsonNode r : ranges) {
                // A missing start or end reads as the empty string, which fails to parse and lands
                // in the catch below.
                LocalTime start = LocalTime.parse(r.path(START).asText());
                LocalTime end = LocalTime.parse(r.path(END).asText());
                // Equal times are refused too, as is a range that would wrap past midnight such as
                // 22:00 to 02:00.
                if (!start.isBefore(end)) {
                    throw new JsonCodecException("Schedule range must start before it ends: " + r);
                }
                Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
                for (JsonNode d : r.path(DAYS)) {
                    // Days are upper-cased in the root locale, so "monday" works. An unknown name
                    // throws IllegalArgumentException, caught below, and repeated days collapse in
                    // the set.
                    days.add(DayOfWeek.valueOf(d.asText().toUpperCase(Locale.ROOT)));
                }
                if (days.isEmpty()) {
                    throw new JsonCodecException("Schedule range needs at least one day: " + r);
                }
                list.add(new TimeRange(start, end, days));
            }
        } catch (DateTimeException | IllegalArgumentException e) {
            throw new JsonCodecException("Invalid schedule range: " + e.getMessage(), e);
        }
        JsonNode id = node.get(ID);
        // An absent id or a JSON null id gives null; otherwise the id is taken as text.
        return new ScheduleInfo(id == null || id.isNull() ? null : id.asText(), name.asText(), list);
    }
}
