/*
 * Keeps one JSON codec per model class in a map that is filled once in the constructor and only
 * read afterwards. codecFor looks a class up by exact match, so a subclass of a registered class
 * finds no codec.
 */
package com.hp.sdn.app.sentinel.svcs.codec.json;

import com.hp.sdn.app.sentinel.json.codec.SetupInfoCodec;
import com.hp.sdn.app.sentinel.json.codec.TPFilterCodec;
import com.hp.sdn.app.sentinel.json.codec.VlanGroupCodec;
import com.hp.sdn.app.sentinel.json.codec.CustomListInfoCodec;
import com.hp.sdn.app.sentinel.json.codec.HolidayInfoCodec;
import com.hp.sdn.app.sentinel.json.codec.ScheduleInfoCodec;
import com.hp.sdn.app.sentinel.model.CustomListInfo;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.model.SetupInfo;
import com.hp.sdn.app.sentinel.json.codec.SmtpAccountCodec;
import com.hp.sdn.app.sentinel.model.SmtpAccount;
import com.hp.sdn.app.sentinel.json.codec.SnmpKeyCodec;
import com.hp.sdn.app.sentinel.model.SnmpKey;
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

    /**
     * Keys are Class objects, which compare by identity; each value must be a codec for its key
     * for the cast in codecFor to hold.
     */
    private final Map<Class<?>, JsonCodec<?>> codecs = new HashMap<>();

    public JsonCodecRegistryImpl() {
        codecs.put(VlanGroup.class, new VlanGroupCodec());
        codecs.put(CustomListInfo.class, new CustomListInfoCodec());
        codecs.put(ScheduleInfo.class, new ScheduleInfoCodec());
        codecs.put(HolidayInfo.class, new HolidayInfoCodec());
        codecs.put(SetupInfo.class, new SetupInfoCodec());
        codecs.put(SmtpAccount.class, new SmtpAccountCodec());
        codecs.put(SnmpKey.class, new SnmpKeyCodec());
        codecs.put(TPFilter.class, new TPFilterCodec());
    }

    /**
     * The cast is not checked at run time either, so a wrong pairing in the constructor would
     * surface only where the codec is used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> JsonCodec<T> codecFor(Class<T> entity) {
        JsonCodec<T> codec = (JsonCodec<T>) codecs.get(entity);
        if (codec == null) {
            // An unregistered class throws instead of returning null, so callers need no null
            // check.
            throw new IllegalStateException("No JSON codec for " + entity.getName());
        }
        return codec;
    }
}
