package com.hp.sdn.sins.dd;

import com.hp.sdn.app.sentinel.model.SnmpKey;

/**
 * The SNMP keys used to reach devices, by entry id.
 */
public interface SnmpKeyService {

    void addSnmpKey(SnmpKey key);

    void updateSnmpKey(String entryId, SnmpKey key);

    void removeSnmpKey(String entryId);
}
