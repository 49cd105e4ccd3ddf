package com.hp.sdn.app.sentinel.svcs.codec.json;

import com.hp.sdn.app.sentinel.json.codec.TPFilterCodec;
import com.hp.sdn.app.sentinel.json.codec.VlanGroupCodec;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.util.json.JsonCodec;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * The application's codecs, one per model class, registered as an OSGi service.
 */
@Component(immediate = true)
@Service(JsonCodecRegistry.class)
public class JsonCodecRegistryImpl implements JsonCodecRegistry {

    private final Map<Class<?>, JsonCodec<?>> codecs = new HashMap<>();

    public JsonCodecRegistryImpl() {
        codecs.put(VlanGroup.class, new VlanGroupCodec());
        codecs.put(TPFilter.class, new TPFilterCodec());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> JsonCodec<T> codecFor(Class<T> entity) {
        JsonCodec<T> codec = (JsonCodec<T>) codecs.get(entity);
        if (codec == null) {
            throw new IllegalStateException("No JSON codec for " + entity.getName());
        }
        return codec;
    }
}
