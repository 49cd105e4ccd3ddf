package com.hp.sdn.app.sentinel.svcs.codec.json;

import com.hp.util.json.JsonCodec;

/**
 * Gives the JSON codec registered for a model class.
 */
public interface JsonCodecRegistry {

    /** Returns the codec for the class. */
    <T> JsonCodec<T> codecFor(Class<T> entity);
}
