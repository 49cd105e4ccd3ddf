// Stand-in for the SDN controller SDK: com.hp.util.json.JsonCodecException.
package com.hp.util.json;

/**
 * Thrown when JSON cannot be encoded or decoded.
 */
public class JsonCodecException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JsonCodecException(String message) {
        super(message);
    }

    public JsonCodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
