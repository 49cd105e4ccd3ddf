package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.resolver.Entry;

import java.util.List;

/**
 * The entries DNS requests are inspected against.
 */
public interface PacketInspectionService {

    int blackListEntryCount();

    int grayListEntryCount();

    int whiteListEntryCount();

    List<BlackListEntry> blackListEntries();

    List<GrayListEntry> grayListEntries();

    List<WhiteListEntry> whiteListEntries();

    /**
     * Finds the entries of a custom dictionary that match an address.
     *
     * @param address domain or IP address
     * @param type one of the custom list dictionaries
     * @param <T> the entry class of that dictionary
     * @return the matching entries
     */
    <T extends CustomListEntry> List<T> findEntries(String address, Entry.DictionaryType type);

    /** @return the VLAN groups under inspection */
    List<VlanGroupEntry> vlanGroups();
}
