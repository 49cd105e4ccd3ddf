// Stand-in for the SDN controller SDK: com.hp.util.JSONUtils.
package com.hp.util;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Builders of JSON text.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /** A JSON object built field by field, in insertion order. */
    public static final class Item {
        private final ObjectNode node = JsonNodeFactory.instance.objectNode();

        public Item add(String name, String value) {
            node.put(name, value);
            return this;
        }

        public Item add(String name, Array value) {
            node.set(name, value.node);
            return this;
        }

        /** The object as JSON text on one line. */
        public String inline() {
            return node.toString();
        }
    }

    /** A JSON array built element by element. */
    public static final class Array {
        private final ArrayNode node = JsonNodeFactory.instance.arrayNode();

        public Array add(Item item) {
            node.add(item.node);
            return this;
        }
    }
}
