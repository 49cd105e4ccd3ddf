// Stand-in for the SDN controller SDK: com.hp.util.json.JsonCodec, the base of JSON codecs.
package com.hp.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base of a JSON codec for one type: a subclass encodes and decodes a single item as an
 * {@link ObjectNode}; this class turns items, lists and iterators into JSON text and back.
 * A single item is a JSON object, a list is a JSON array of such objects.
 */
public abstract class JsonCodec<T> {

    /** Mapper used for reading and writing JSON text. */
    public static final ObjectMapper mapper = new ObjectMapper();

    /** Encodes one item. */
    public abstract ObjectNode encode(T item);

    /** Decodes one item. */
    public abstract T decode(ObjectNode node);

    public String encode(T item, boolean prettyPrint) {
        return write(encode(item), prettyPrint);
    }

    public ArrayNode encodeList(Collection<? extends T> items) {
        return encodeIterator(items.iterator());
    }

    public String encodeList(Collection<? extends T> items, boolean prettyPrint) {
        return write(encodeList(items), prettyPrint);
    }

    public ArrayNode encodeIterator(Iterator<? extends T> items) {
        ArrayNode array = mapper.createArrayNode();
        while (items.hasNext()) {
            array.add(encode(items.next()));
        }
        return array;
    }

    public String encodeIterator(Iterator<? extends T> items, boolean prettyPrint) {
        return write(encodeIterator(items), prettyPrint);
    }

    /**
     * Decodes one item from JSON object text.
     *
     * @throws JsonCodecException if the text is not a JSON object
     */
    public T decode(String json) {
        JsonNode node;
        try {
            node = mapper.readTree(json);
        } catch (IOException e) {
            throw new JsonCodecException("Failed to deserialize " + json, e);
        }
        if (node == null || !node.isObject()) {
            throw new JsonCodecException("JSON object expected: " + json);
        }
        return decode((ObjectNode) node);
    }

    private static String write(JsonNode node, boolean prettyPrint) {
        try {
            return prettyPrint ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node)
                    : mapper.writeValueAsString(node);
        } catch (IOException e) {
            throw new JsonCodecException("Failed to serialize JSON for " + node, e);
        }
    }
}
