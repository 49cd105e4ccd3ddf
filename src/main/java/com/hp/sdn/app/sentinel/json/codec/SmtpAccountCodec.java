/*
 * Converts SMTP account settings and their recipient list to and from JSON. Validation problems in
 * decode are thrown as IllegalArgumentException, not JsonCodecException. The port check goes
 * through JsonHelper.port, and the text helper applies the rule for each field: required fields
 * must be non-blank strings, and optional ones may be absent or null.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.sdn.app.sentinel.model.SmtpAccount;
import com.hp.sdn.app.sentinel.model.ToAddress;
import com.hp.util.json.JsonCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON codec for {@link SmtpAccount}:
 * {"server": "smtp.example.com", "port": 25, "username": "np", "password": "...",
 * "fromAddress": "np@example.com", "useTls": false,
 * "recipients": [{"id": "...", "address": "ops@example.com", "active": true}]}.
 * The password is read but never written out; username, password, useTls (false) and
 * recipients (none) are optional, and a recipient without an id gets a new one.
 */
public class SmtpAccountCodec extends JsonCodec<SmtpAccount> {

    static final String SERVER = "server";
    static final String PORT = "port";
    static final String USERNAME = "username";
    static final String PASSWORD = "password";
    static final String FROM = "fromAddress";
    static final String TLS = "useTls";
    static final String RECIPIENTS = "recipients";
    static final String ID = "id";
    static final String ADDRESS = "address";
    static final String ACTIVE = "active";

    @Override
    public ObjectNode encode(SmtpAccount item) {
        ObjectNode node = mapper.createObjectNode();
        node.put(SERVER, item.getServer());
        // The password field is left out of the output.
        node.put(PORT, item.getPort());
        node.put(USERNAME, item.getUserName());
        node.put(FROM, item.getFromAddress());
        node.put(TLS, item.isUseTls());
        ArrayNode list = node.putArray(RECIPIENTS);
        for (ToAddress a : item.getToAddressList()) {
            // put returns the same ObjectNode, so one chain fills in each recipient object.
            list.addObject().put(ID, a.getId()).put(ADDRESS, a.getAddress()).put(ACTIVE, a.getActive());
        }
        return node;
    }

    @Override
    public SmtpAccount decode(ObjectNode node) {
        // The port is checked first, so a bad port is reported before any other field problem.
        int port = JsonHelper.port(node, PORT);
        JsonNode tls = node.path(TLS);
        // Only an absent field passes without being boolean: an explicit null is not a missing
        // node and is rejected.
        if (!tls.isMissingNode() && !tls.isBoolean()) {
            throw new IllegalArgumentException("Parameter useTls must be true or false");
        }
        List<ToAddress> recipients = new ArrayList<>();
        JsonNode list = node.path(RECIPIENTS);
        // An explicit null fails here as well. An absent list is a missing node, which iterates as
        // empty and leaves no recipients.
        if (!list.isMissingNode() && !list.isArray()) {
            throw new IllegalArgumentException("Parameter recipients must be an array");
        }
        for (JsonNode r : list) {
            if (!r.isObject()) {
                throw new IllegalArgumentException("Parameter recipients must hold objects");
            }
            // Each recipient's id may be null, its address must be a non-blank string, and its
            // active flag defaults to true.
            recipients.add(new ToAddress(text((ObjectNode) r, ID, false), text((ObjectNode) r, ADDRESS, true),
                                         r.path(ACTIVE).asBoolean(true)));
        }
        // Server and from address are required. Username and password may be null, and TLS
        // defaults to false when absent.
        return new SmtpAccount(text(node, SERVER, true), port, text(node, USERNAME, false),
                               text(node, PASSWORD, false), text(node, FROM, true), tls.asBoolean(false),
                               recipients);
    }

    /**
     * Absent and JSON-null values give null unless the field is required. Non-string values always
     * fail. Blank text fails only for required fields, so an optional field may come back as "".
     */
    private static String text(ObjectNode node, String field, boolean required) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            if (required) {
                throw new IllegalArgumentException("Parameter " + field + " is missing");
            }
            return null;
        }
        if (!value.isTextual() || (required && value.asText().isBlank())) {
            throw new IllegalArgumentException("Parameter " + field + " is invalid");
        }
        return value.asText();
    }
}
