/*
 * Converts SNMP user keys to and from JSON without writing the passwords out. The string decode
 * parses the text itself, so that neither the text nor a parser message reaches the error, then
 * hands the object to the node decode. There the address must parse and is stored in its short
 * form, and the user name must be non-blank. The text helper's errors name only the field.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.util.ip.IpAddress;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;

import java.io.IOException;

/**
 * JSON codec for {@link SnmpKey}:
 * {"id": "...", "ipAddress": "10.0.0.1", "userName": "...", "authProtocol": "SHA",
 * "authPassword": "...", "privacyProtocol": "AES", "privacyPassword": "..."}.
 * Decoding needs the address and user name (the id is optional); encoding never writes the
 * passwords.
 */
public class SnmpKeyCodec extends JsonCodec<SnmpKey> {

    static final String ID = "id";
    static final String IP_ADDRESS = "ipAddress";
    static final String USER_NAME = "userName";
    static final String AUTH_PROTOCOL = "authProtocol";
    static final String AUTH_PASSWORD = "authPassword";
    static final String PRIVACY_PROTOCOL = "privacyProtocol";
    static final String PRIVACY_PASSWORD = "privacyPassword";

    @Override
    public ObjectNode encode(SnmpKey key) {
        ObjectNode node = mapper.createObjectNode();
        // Both password fields are left out of the output.
        node.put(ID, key.getEntryId());
        node.put(IP_ADDRESS, key.getIpAddress());
        node.put(USER_NAME, key.getUserName());
        node.put(AUTH_PROTOCOL, key.getAuthProtocol());
        node.put(PRIVACY_PROTOCOL, key.getPrivacyProtocol());
        return node;
    }

    /** As the base class, but a malformed text is not repeated in the error: it may hold passwords. */
    @Override
    public SnmpKey decode(String json) {
        JsonNode node;
        try {
            node = mapper.readTree(json);
        } catch (IOException e) {
            // The parser's exception is neither chained nor quoted, so no fragment of the input is
            // carried in this error.
            throw new JsonCodecException("SNMP key JSON is malformed");
        }
        // Arrays, scalars and a null result from readTree all end up here.
        if (node == null || !node.isObject()) {
            throw new JsonCodecException("SNMP key JSON object expected");
        }
        return decode((ObjectNode) node);
    }

    @Override
    public SnmpKey decode(ObjectNode node) {
        String ip = text(node, IP_ADDRESS, true);
        try {
            // The stored address is the parsed address's short string form, not the text as given.
            ip = IpAddress.valueOf(ip).toShortString();
        } catch (IllegalArgumentException e) {
            // Only the address text is echoed back, not the rest of the node.
            throw new JsonCodecException("SNMP key " + IP_ADDRESS + " is not an IP address: " + ip);
        }
        String user = text(node, USER_NAME, true);
        // A user name of only spaces passes the string check and is caught here.
        if (user.trim().isEmpty()) {
            throw new JsonCodecException("SNMP key " + USER_NAME + " is empty");
        }
        // The id, both protocols and both passwords are optional and may be null.
        return new SnmpKey(text(node, ID, false), ip, user, text(node, AUTH_PROTOCOL, false),
                text(node, AUTH_PASSWORD, false), text(node, PRIVACY_PROTOCOL, false),
                text(node, PRIVACY_PASSWORD, false));
    }

    // Errors name the field only: the node may hold passwords.
    private static String text(ObjectNode node, String field, boolean required) {
        // A non-string value, e.g. a numeric password, is rejected instead of being turned into
        // text.
        JsonNode n = node.get(field);
        if (n == null || n.isNull()) {
            if (required) {
                throw new JsonCodecException("SNMP key JSON is missing required " + field);
            }
            return null;
        }
        if (!n.isTextual()) {
            throw new JsonCodecException("SNMP key " + field + " must be a string");
        }
        return n.asText();
    }
}
