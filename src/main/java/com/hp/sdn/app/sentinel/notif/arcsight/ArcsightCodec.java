/*
 * Maps ArcSight settings to and from a four-field JSON object. Encode writes the settings as they
 * are stored, while decode checks and normalizes the server, port and connection type before it
 * builds an ArcsightConfig.
 */
package com.hp.sdn.app.sentinel.notif.arcsight;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.util.json.JsonCodec;

import java.util.Locale;

/**
 * JSON codec for the ArcSight settings:
 * {"server": "10.0.0.5", "port": 514, "connectionType": "UDP", "active": true}.
 */
public class ArcsightCodec extends JsonCodec<ArcsightConfig> {

    static final String SERVER = "server";
    static final String PORT = "port";
    static final String CONNECTION_TYPE = "connectionType";
    static final String ACTIVE = "active";

    public String toJson(ArcsightConfig config) {
        return encode(config, false);
    }

    public ArcsightConfig fromJson(String json) {
        return decode(json);
    }

    @Override
    public ObjectNode encode(ArcsightConfig item) {
        return mapper.createObjectNode()
                .put(SERVER, item.getServerIp())
                .put(PORT, item.getPort())
                .put(CONNECTION_TYPE, item.getConnectionType())
                .put(ACTIVE, item.isEnabled());
    }

    @Override
    public ArcsightConfig decode(ObjectNode node) {
        JsonNode server = node.get(SERVER);
        if (server == null || !server.isTextual() || server.asText().trim().isEmpty()) {
            throw new IllegalArgumentException("Parameter server is missing or invalid");
        }
        int port = JsonHelper.port(node, PORT);
        // Upper-casing with a fixed locale lets "udp" or "Tcp" pass. A missing field reads as an
        // empty string and is rejected below.
        String type = node.path(CONNECTION_TYPE).asText().toUpperCase(Locale.ENGLISH);
        if (!type.equals("UDP") && !type.equals("TCP")) {
            throw new IllegalArgumentException("Parameter connectionType must be UDP or TCP");
        }
        // A missing active field gives false, so a config without it starts disabled.
        return new ArcsightConfig(server.asText().trim(), port, type,
                                  node.path(ACTIVE).asBoolean(false));
    }
}
