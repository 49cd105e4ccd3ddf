/*
 * Converts a custom list between its model object and a JSON object of metadata fields plus an
 * entries array of domain/active objects. encode copies every field as it stands, while decode
 * requires a name and a type and matches the type to a ListType constant ignoring case. On
 * decoding, the id and description may end up null and each entry's active flag defaults to true.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.model.CustomListInfo;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.model.CustomListMetaData.ListType;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;
import com.hp.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON codec for {@link CustomListInfo}:
 * {"id": "...", "name": "...", "type": "Blacklist", "desc": "...",
 * "entries": [{"domain": "example.com", "active": true}, ...]}.
 */
public class CustomListInfoCodec extends JsonCodec<CustomListInfo> {

    static final String ID = "id";
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String DESCRIPTION = "desc";
    static final String ENTRIES = "entries";
    static final String DOMAIN = "domain";
    static final String ACTIVE = "active";

    @Override
    public ObjectNode encode(CustomListInfo info) {
        CustomListMetaData md = info.getMetaData();
        ObjectNode node = mapper.createObjectNode();
        node.put(ID, md.getId());
        node.put(NAME, md.getListName());
        node.put(TYPE, md.getListType());
        node.put(DESCRIPTION, md.getListDesc());
        ArrayNode entries = node.putArray(ENTRIES);
        for (Pair<String, Boolean> d : info.getDomains()) {
            ObjectNode e = entries.addObject();
            e.put(DOMAIN, d.getFirst());
            e.put(ACTIVE, d.getSecond());
        }
        return node;
    }

    @Override
    public CustomListInfo decode(ObjectNode node) {
        // path gives a missing node for an absent field, and asText(null) turns that, or a JSON
        // null, into null, so both fail the check below.
        String name = node.path(NAME).asText(null);
        String type = node.path(TYPE).asText(null);
        if (name == null || type == null) {
            throw new JsonCodecException("Custom list JSON is missing required name or type: " + node);
        }
        ListType listType = null;
        // The match ignores case, so the type text need not match the constant's capitalisation;
        // an unmatched type leaves listType null.
        for (ListType t : ListType.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                listType = t;
            }
        }
        if (listType == null) {
            throw new JsonCodecException("Invalid custom list type: " + type);
        }
        List<Pair<String, Boolean>> domains = new ArrayList<>();
        // A missing entries field iterates as empty, giving a list with no domains. An entry
        // without a domain gets the empty string, and one without an active flag counts as active.
        for (JsonNode e : node.path(ENTRIES)) {
            domains.add(Pair.valueOf(e.path(DOMAIN).asText(), e.path(ACTIVE).asBoolean(true)));
        }
        // id and desc are optional here: either may be passed on as null.
        return new CustomListInfo(new CustomListMetaData(node.path(ID).asText(null), name,
                listType, node.path(DESCRIPTION).asText(null)), domains);
    }
}
