/*
 * Encodes and decodes IMC settings as JSON. Decoding requires non-blank text for server, username
 * and password and leaves the port to JsonHelper, so one invalid field stops the whole decode with
 * an exception.
 */
package com.hp.sdn.app.sentinel.user.map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.util.json.JsonCodec;

/**
 * JSON codec for the IMC settings:
 * {"server": "imc.example.com", "port": 8443, "username": "admin", "password": "..."}.
 * The password is read but never written out.
 */
public class IMCCodec extends JsonCodec<IMCConfig> {

    static final String SERVER = "server";
    static final String PORT = "port";
    static final String USERNAME = "username";
    static final String PASSWORD = "password";

    public String toJson(IMCConfig config) {
        // toJson and fromJson are thin wrappers over the inherited JsonCodec methods.
        return encode(config, false);
    }

    public IMCConfig fromJson(String json) {
        return decode(json);
    }

    @Override
    public ObjectNode encode(IMCConfig item) {
        return mapper.createObjectNode()
                .put(SERVER, item.getServer())
                .put(PORT, item.getPort())
                .put(USERNAME, item.getUserName());
    }

    @Override
    public IMCConfig decode(ObjectNode node) {
        int port = JsonHelper.port(node, PORT);
        return new IMCConfig(text(node, SERVER), port, text(node, USERNAME),
                             text(node, PASSWORD));
    }

    /**
     * Fails for a missing field, a non-text value such as the number 5, or blank text such as "
     * ", and names the field in the message.
     */
    private static String text(ObjectNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new IllegalArgumentException("Parameter " + field + " is missing or invalid");
        }
        return value.asText();
    }
}
