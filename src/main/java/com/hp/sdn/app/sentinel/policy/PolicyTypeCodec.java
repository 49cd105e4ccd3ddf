/*
 * Converts a policy type to and from an object with an id and a name.
 */
package com.hp.sdn.app.sentinel.policy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;

/**
 * JSON codec for {@link PolicyType}: {"id": "...", "name": "..."}.
 */
public class PolicyTypeCodec extends JsonCodec<PolicyType> {

    static final String ID = "id";
    static final String NAME = "name";

    @Override
    public ObjectNode encode(PolicyType type) {
        ObjectNode node = mapper.createObjectNode();
        node.put(ID, type.id());
        node.put(NAME, type.name());
        return node;
    }

    @Override
    public PolicyType decode(ObjectNode node) {
        JsonNode id = node.get(ID);
        // The id must be non-empty text. It is not trimmed, so only the empty string fails.
        if (id == null || !id.isTextual() || id.asText().isEmpty()) {
            throw new JsonCodecException("Policy type JSON is missing required " + ID + ": " + node);
        }
        JsonNode name = node.get(NAME);
        // An absent or null name gives null, and other values become their text form, so a number
        // 5 becomes "5".
        return new PolicyType(id.asText(), name == null || name.isNull() ? null : name.asText());
    }
}
