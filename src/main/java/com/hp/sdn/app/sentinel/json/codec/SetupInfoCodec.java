/*
 * Converts the setup step to and from {"setup": ...}. encode writes whatever step the info holds,
 * null included, but decode accepts only a non-blank string, so a null step does not survive a
 * round trip.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.model.SetupInfo;
import com.hp.util.json.JsonCodec;
import com.hp.util.json.JsonCodecException;

/**
 * JSON codec for {@link SetupInfo}: {"setup": "step name"}; the step is null before any is set.
 */
public class SetupInfoCodec extends JsonCodec<SetupInfo> {

    static final String SETUP = "setup";

    @Override
    public ObjectNode encode(SetupInfo info) {
        ObjectNode node = mapper.createObjectNode();
        node.put(SETUP, info.getSetupString());
        return node;
    }

    @Override
    public SetupInfo decode(ObjectNode node) {
        JsonNode step = node.get(SETUP);
        // Numbers, JSON null and whitespace-only text are all rejected here.
        if (step == null || !step.isTextual() || step.asText().trim().isEmpty()) {
            throw new JsonCodecException("Setup JSON needs a non-empty " + SETUP + " string: " + node);
        }
        return new SetupInfo(step.asText());
    }
}
