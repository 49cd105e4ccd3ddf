/*
 * Converts threat-protection filters to and from JSON. encode sorts the threat types and countries
 * so the output is in a stable order. decode checks that any id is a string, that the name is
 * non-blank, and that the score is an integer from 0 to MAX_SCORE. It reads the two string sets
 * through strings(), where absence means no restriction, and maps the action text through
 * action().
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;

import java.util.Set;
import java.util.TreeSet;

/**
 * JSON codec for {@link TPFilter}: {"id": "...", "name": "...", "threatTypes": ["..."],
 * "countries": ["US", ...], "minScore": 80, "action": "block"}. An empty or absent threat type
 * or country list selects any value; the id is optional when decoding.
 */
public class TPFilterCodec extends JsonCodec<TPFilter> {

    static final String ID = "id";
    static final String NAME = "name";
    static final String THREAT_TYPES = "threatTypes";
    static final String COUNTRIES = "countries";
    static final String MIN_SCORE = "minScore";
    static final String ACTION = "action";

    static final int MAX_SCORE = 100;

    @Override
    public ObjectNode encode(TPFilter filter) {
        ObjectNode node = mapper.createObjectNode();
        node.put(ID, filter.getId());
        node.put(NAME, filter.getName());
        ArrayNode types = node.putArray(THREAT_TYPES);
        // The TreeSet copy writes the values in alphabetical order.
        new TreeSet<>(filter.getThreatTypes()).forEach(types::add);
        ArrayNode countries = node.putArray(COUNTRIES);
        new TreeSet<>(filter.getCountries()).forEach(countries::add);
        node.put(MIN_SCORE, filter.getMinScore());
        // A filter without an action is written as a JSON null.
        node.put(ACTION, filter.getAction() == null ? null : filter.getAction().getAction());
        return node;
    }

    @Override
    public TPFilter decode(ObjectNode node) {
        JsonNode id = node.get(ID);
        // A numeric id is rejected rather than turned into text.
        if (id != null && !id.isNull() && !id.isTextual()) {
            throw new JsonCodecException("TPFilter id must be a string: " + node);
        }
        JsonNode name = node.get(NAME);
        if (name == null || !name.isTextual() || name.asText().isBlank()) {
            throw new JsonCodecException("TPFilter JSON is missing required " + NAME + ": " + node);
        }
        JsonNode score = node.get(MIN_SCORE);
        // The bounds are inclusive, so 0 and 100 pass and 101 fails. A fractional score such as
        // 80.5 fails the integral check.
        if (score == null || !score.isIntegralNumber() || score.asInt() < 0 || score.asInt() > MAX_SCORE) {
            throw new JsonCodecException("TPFilter " + MIN_SCORE + " must be a number from 0 to "
                                         + MAX_SCORE + ": " + node);
        }
        // The name is trimmed before it is stored, so "  Block  " becomes "Block".
        return new TPFilter(id == null || id.isNull() ? null : id.asText(), name.asText().trim(),
                            strings(node, THREAT_TYPES), strings(node, COUNTRIES), score.asInt(),
                            action(node.path(ACTION).asText(null)));
    }

    /**
     * Absent and JSON-null fields both give an empty set, which the filter treats as any value.
     * Values come back sorted with duplicates removed, e.g. ["US", "CA", "US"] gives {CA, US}.
     */
    private static Set<String> strings(ObjectNode node, String field) {
        Set<String> values = new TreeSet<>();
        JsonNode array = node.get(field);
        if (array == null || array.isNull()) {
            return values;
        }
        if (!array.isArray()) {
            throw new JsonCodecException("TPFilter " + field + " must be an array: " + node);
        }
        for (JsonNode v : array) {
            if (!v.isTextual()) {
                throw new JsonCodecException("TPFilter " + field + " must hold strings: " + node);
            }
            values.add(v.asText());
        }
        return values;
    }

    /**
     * The comparison is exact and case-sensitive. A missing action reaches here as null, matches
     * nothing and throws, so decode effectively requires an action.
     */
    private static Entry.Action action(String value) {
        for (Entry.Action a : Entry.Action.values()) {
            if (a.getAction().equals(value)) {
                return a;
            }
        }
        throw new JsonCodecException("TPFilter " + ACTION + " must be one of allow, block, "
                                     + "redirect, monitor: " + value);
    }
}
