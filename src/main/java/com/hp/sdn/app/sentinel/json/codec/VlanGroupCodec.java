/*
 * Converts VLAN groups to and from JSON. encode writes each group with its VLAN ids in ascending
 * order. encodeGroup can also mark each id as discovered or not, and encodeGroups wraps several
 * flagged groups plus the sorted discovered list into one JSON string. decode needs a non-blank
 * name and a vlans array whose items are ids from MIN_VLAN to MAX_VLAN, given either as numbers or
 * as {"id": n} objects.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * JSON codec for {@link VlanGroup}:
 * {"id": "...", "name": "...", "description": "...", "vlans": [{"id": 10}, ...]}.
 * Decoding also takes VLANs as plain numbers, e.g. "vlans": [10, 20]; the id is optional.
 * With the discovered VLANs, each VLAN also tells whether it was seen on the network.
 */
public class VlanGroupCodec extends JsonCodec<VlanGroup> {

    static final String ID = "id";
    static final String NAME = "name";
    static final String DESCRIPTION = "description";
    static final String VLANS = "vlans";
    static final String DISCOVERED = "discovered";
    static final String GROUPS = "vlangroups";
    static final String DISCOVERED_VLANS = "discoveredVlans";

    static final int MIN_VLAN = 1;
    static final int MAX_VLAN = 4094;

    @Override
    public ObjectNode encode(VlanGroup group) {
        // Passing null leaves out the discovered flags.
        return encodeGroup(group, null);
    }

    /**
     * Encodes a group, flagging each of its VLANs as discovered or not.
     *
     * @param discovered ids of the VLANs seen on the network; null leaves the flags out
     */
    public ObjectNode encodeGroup(VlanGroup group, Collection<Integer> discovered) {
        ObjectNode node = mapper.createObjectNode();
        node.put(ID, group.uid());
        node.put(NAME, group.getName());
        node.put(DESCRIPTION, group.getDescription());
        ArrayNode vlans = node.putArray(VLANS);
        // Ids are written in ascending order whatever order the group holds them in.
        for (Integer vid : new TreeSet<>(group.getVlans())) {
            ObjectNode vlan = vlans.addObject();
            vlan.put(ID, vid);
            if (discovered != null) {
                // Each VLAN gets true only if its id appears in the discovered collection.
                vlan.put(DISCOVERED, discovered.contains(vid));
            }
        }
        return node;
    }

    /**
     * Encodes the groups and the discovered VLANs:
     * {"vlangroups": [...], "discoveredVlans": [10, 20, ...]}.
     */
    public String encodeGroups(List<VlanGroup> groups, Collection<Integer> discovered) {
        // Unlike encodeGroup, this needs a non-null discovered collection, because it is copied
        // into a TreeSet below. Every group is written with its flags.
        ObjectNode top = mapper.createObjectNode();
        ArrayNode arr = top.putArray(GROUPS);
        for (VlanGroup group : groups) {
            arr.add(encodeGroup(group, discovered));
        }
        ArrayNode disc = top.putArray(DISCOVERED_VLANS);
        // The discovered ids are sorted and duplicates dropped, e.g. [20, 10, 20] is written as
        // [10, 20].
        for (Integer vid : new TreeSet<>(discovered)) {
            disc.add(vid);
        }
        try {
            return mapper.writeValueAsString(top);
        } catch (JsonProcessingException ex) {
            throw new JsonCodecException("Failed to serialize JSON for " + top, ex);
        }
    }

    @Override
    public VlanGroup decode(ObjectNode node) {
        // Absence and non-string values are handled by text(); a name of only spaces is rejected
        // here.
        String name = text(node, NAME, true);
        if (name.trim().isEmpty()) {
            throw new JsonCodecException("VLAN group name is empty");
        }
        JsonNode vlans = node.get(VLANS);
        // The array is required but may be empty, giving a group with no VLANs.
        if (vlans == null || !vlans.isArray()) {
            throw new JsonCodecException("VLAN group JSON is missing required " + VLANS + " array: " + node);
        }
        // Insertion order is kept and repeats are dropped, e.g. [20, 10, 20] stores 20 then 10.
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonNode v : vlans) {
            // Both forms may be mixed in one array, e.g. [10, {"id": 20}].
            JsonNode idNode = v.isObject() ? v.get(ID) : v;
            // Rejects 0, 4095, the string "10" and 10.5, as well as values too large for an int.
            if (idNode == null || !idNode.isIntegralNumber() || !idNode.canConvertToInt()
                    || idNode.asInt() < MIN_VLAN || idNode.asInt() > MAX_VLAN) {
                throw new JsonCodecException("Invalid VLAN id: " + v);
            }
            ids.add(idNode.asInt());
        }
        // The id and description are optional and may be null.
        return new VlanGroup(text(node, ID, false), name, text(node, DESCRIPTION, false), ids);
    }

    /**
     * Unlike the SNMP helper, this one's errors quote the whole node.
     */
    private static String text(ObjectNode node, String field, boolean required) {
        JsonNode n = node.get(field);
        if (n == null || n.isNull()) {
            if (required) {
                throw new JsonCodecException("VLAN group JSON is missing required " + field + ": " + node);
            }
            return null;
        }
        if (!n.isTextual()) {
            throw new JsonCodecException("VLAN group " + field + " must be a string: " + node);
        }
        return n.asText();
    }
}
