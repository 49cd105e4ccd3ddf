// Stand-in for the SDN controller SDK: com.hp.sdn.adm.rsdoc.RSDocRegistry, the RS-doc registry service.
package com.hp.sdn.adm.rsdoc;

/**
 * Registry of the RS-doc providers whose REST documentation the controller serves.
 */
public interface RSDocRegistry {

    void register(SelfRegisteringRSDocProvider provider);

    void unregister(SelfRegisteringRSDocProvider provider);
}
