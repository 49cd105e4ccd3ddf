/*
 * Keeps SNMP keys in a concurrent map keyed by entry id and logs every change. Keys are added
 * under their own entry id, while updates and removals take the id as a parameter, and an update
 * stores the rebuilt key under that id.
 */
package com.hp.sdn.sins.dd;

import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.utils.Check;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SNMP keys the device driver uses to reach the devices, kept in memory by entry id.
 */
@Component(immediate = true)
@Service(SnmpKeyService.class)
public class SnmpKeyServiceImpl implements SnmpKeyService {

    private static final Logger LOG = LoggerFactory.getLogger(SnmpKeyServiceImpl.class);

    private final Map<String, SnmpKey> keys = new ConcurrentHashMap<>();

    @Override
    public void addSnmpKey(SnmpKey key) {
        Check.notNull(key, "Parameter key is required");
        // A key whose entry id is already present replaces the earlier one.
        keys.put(key.getEntryId(), key);
        LOG.info("SNMP key {} added for {}", key.getEntryId(), key.getIpAddress());
    }

    /** Replaces the key; passwords the new key leaves out are kept. */
    @Override
    public void updateSnmpKey(String entryId, SnmpKey key) {
        Check.hasText(entryId, "Parameter entryId is required");
        Check.notNull(key, "Parameter key is required");
        // Example: the old key has auth password a and privacy password p; an update with auth b
        // and privacy null stores b and p. With no old key, the new key's values are used as they
        // are, nulls included.
        SnmpKey old = keys.get(entryId);
        // The stored key takes its entry id from the parameter, not from the new key.
        keys.put(entryId, new SnmpKey(entryId, key.getIpAddress(), key.getUserName(), key.getAuthProtocol(),
                key.getAuthPassword() != null || old == null ? key.getAuthPassword() : old.getAuthPassword(),
                key.getPrivacyProtocol(),
                key.getPrivacyPassword() != null || old == null ? key.getPrivacyPassword() : old.getPrivacyPassword()));
        LOG.info("SNMP key {} updated", entryId);
    }

    @Override
    public void removeSnmpKey(String entryId) {
        Check.hasText(entryId, "Parameter entryId is required");
        // Removing an unknown id changes nothing but is still logged.
        keys.remove(entryId);
        LOG.info("SNMP key {} removed", entryId);
    }
}
