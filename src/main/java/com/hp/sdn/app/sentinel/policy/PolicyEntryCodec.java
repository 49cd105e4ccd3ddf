/*
 * Converts policies of one fixed type to and from JSON. The type, artifact kind and default action
 * come from the constructor, not from the JSON, so decode ignores any "type" field. Encode writes
 * every field. Decode checks each field's kind, fills in defaults, and hands an empty or absent id
 * to Policy, which then draws a random one.
 */
package com.hp.sdn.app.sentinel.policy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;

/**
 * JSON codec for the policies of one type:
 * {"id": "...", "name": "...", "type": "blacklist", "enabled": true, "vlanGroup": "<group id>",
 * "schedule": "<schedule id>", "list": "<list id>", "action": "block"}; a reputation policy has
 * "filter": "<filter id>" in place of "list". On decoding, id, enabled (true) and action (the
 * type's default) are optional.
 */
public class PolicyEntryCodec extends JsonCodec<PolicyEntry<?>> {

    static final String ID = "id";
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String ENABLED = "enabled";
    static final String VLAN_GROUP = "vlanGroup";
    static final String SCHEDULE = "schedule";
    static final String LIST = "list";
    static final String FILTER = "filter";
    static final String ACTION = "action";

    private final PolicyType type;
    private final PolicyArtifact artifact;
    private final Entry.Action defaultAction;

    public PolicyEntryCodec(PolicyType type, PolicyArtifact artifact, Entry.Action defaultAction) {
        this.type = type;
        this.artifact = artifact;
        this.defaultAction = defaultAction;
    }

    /**
     * Reputation policies carry their filter id under "filter" and every other kind uses "list",
     * both when writing and when reading.
     */
    private String artifactKey() {
        return artifact == PolicyArtifact.THREATDV_FILTER ? FILTER : LIST;
    }

    @Override
    public ObjectNode encode(PolicyEntry<?> entry) {
        Policy p = (Policy) entry;
        ObjectNode node = mapper.createObjectNode();
        node.put(ID, p.entryId());
        node.put(NAME, p.name());
        node.put(TYPE, p.type().id());
        node.put(ENABLED, p.isEnabled());
        node.put(VLAN_GROUP, p.vlanGroupId());
        node.put(SCHEDULE, p.scheduleId());
        node.put(artifactKey(), p.artifactId());
        // The action is written in its text form, the same form that decode matches.
        node.put(ACTION, p.action().getAction());
        return node;
    }

    @Override
    public PolicyEntry<?> decode(ObjectNode node) {
        JsonNode enabled = node.get(ENABLED);
        // A present value that is not a boolean is rejected, including JSON null and the string
        // "true". An absent value means enabled.
        if (enabled != null && !enabled.isBoolean()) {
            throw new JsonCodecException("Policy " + ENABLED + " must be a boolean: " + node);
        }
        String act = text(node, ACTION, false);
        Entry.Action action = defaultAction;
        if (act != null) {
            action = null;
            // Matching ignores case and is done against each action's text. An unmatched value
            // throws instead of falling back to the default, which applies only when the field is
            // absent or null.
            for (Entry.Action a : Entry.Action.values()) {
                if (a.getAction().equalsIgnoreCase(act)) {
                    action = a;
                }
            }
            if (action == null) {
                throw new JsonCodecException("Invalid policy " + ACTION + ": " + act);
            }
        }
        return new Policy(text(node, ID, false), text(node, NAME, true), type, artifact,
                text(node, artifactKey(), true), text(node, VLAN_GROUP, true),
                text(node, SCHEDULE, true), action, enabled == null || enabled.asBoolean());
    }

    /**
     * An absent or JSON null field yields null, or an error when the field is required. Any
     * present value must be a string, and a required one must not be blank. The text is returned
     * untrimmed, so " x " stays " x ".
     */
    private static String text(ObjectNode node, String field, boolean required) {
        JsonNode n = node.get(field);
        if (n == null || n.isNull()) {
            if (required) {
                throw new JsonCodecException("Policy JSON is missing required " + field + ": " + node);
            }
            return null;
        }
        if (!n.isTextual() || (required && n.asText().trim().isEmpty())) {
            throw new JsonCodecException("Policy " + field + " must be a non-empty string: " + node);
        }
        return n.asText();
    }
}
