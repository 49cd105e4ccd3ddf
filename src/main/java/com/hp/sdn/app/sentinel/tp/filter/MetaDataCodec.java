/*
 * Converts reputation feed metadata to and from JSON. The no-argument encode renders only the
 * threat types and countries of the metadata given to the constructor, as two separate
 * single-field nodes. encode(MetaData) merges those two nodes after the version to build the full
 * object. decode accepts a node with any of the three fields absent, giving empty collections or a
 * null version for them, so it reads back what encode writes and also partial documents.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.util.json.JsonCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON codec for reputation feed metadata: {"version": "...", "allThreatTypes": ["..."],
 * "allCountries": [{"code": "US", "name": "United States"}]}.
 */
public class MetaDataCodec extends JsonCodec<MetaData> {

    static final String VERSION = "version";
    static final String THREAT_TYPES = "allThreatTypes";
    static final String COUNTRIES = "allCountries";
    static final String CODE = "code";
    static final String NAME = "name";

    /** The threat types and the countries, each as a node with a single field. */
    public static class ObjectNodePair {
        private final ObjectNode threatTypes;
        private final ObjectNode countries;

        ObjectNodePair(ObjectNode threatTypes, ObjectNode countries) {
            this.threatTypes = threatTypes;
            this.countries = countries;
        }

        public ObjectNode getThreatTypes() {
            return threatTypes;
        }

        public ObjectNode getCountries() {
            return countries;
        }
    }

    /**
     * The metadata that the no-argument encode renders; encode(MetaData) ignores it and builds a
     * codec for its argument instead.
     */
    private final MetaData metaData;

    public MetaDataCodec(MetaData metaData) {
        this.metaData = metaData;
    }

    /** Encodes the threat types and the countries of this codec's metadata. */
    public ObjectNodePair encode() {
        ObjectNode types = mapper.createObjectNode();
        ArrayNode typeArray = types.putArray(THREAT_TYPES);
        // Threat types keep the order of the metadata's list.
        metaData.getThreatTypes().forEach(typeArray::add);
        ObjectNode countries = mapper.createObjectNode();
        ArrayNode countryArray = countries.putArray(COUNTRIES);
        // Each country map entry becomes one {code, name} object, in the map's iteration order.
        metaData.getCountries().forEach((code, name) ->
                countryArray.addObject().put(CODE, code).put(NAME, name));
        return new ObjectNodePair(types, countries);
    }

    @Override
    public ObjectNode encode(MetaData item) {
        ObjectNodePair pair = new MetaDataCodec(item).encode();
        ObjectNode node = mapper.createObjectNode().put(VERSION, item.version);
        // setAll copies the single field of each pair node, so the result holds version, then
        // allThreatTypes, then allCountries.
        node.setAll(pair.getThreatTypes());
        node.setAll(pair.getCountries());
        return node;
    }

    @Override
    public MetaData decode(ObjectNode node) {
        List<String> types = new ArrayList<>();
        // path gives a missing node for an absent field, and iterating it yields nothing, so a
        // node without allThreatTypes decodes to an empty list.
        for (JsonNode type : node.path(THREAT_TYPES)) {
            types.add(type.asText());
        }
        Map<String, String> countries = new LinkedHashMap<>();
        // A repeated code keeps its first position but takes the later name, since put on the
        // LinkedHashMap replaces the value.
        for (JsonNode country : node.path(COUNTRIES)) {
            countries.put(country.path(CODE).asText(), country.path(NAME).asText());
        }
        // An absent field and an explicit JSON null both give a null version; asText on a null
        // node would give the text "null" instead.
        JsonNode version = node.get(VERSION);
        return new MetaData(version == null || version.isNull() ? null : version.asText(),
                            types, countries);
    }
}
