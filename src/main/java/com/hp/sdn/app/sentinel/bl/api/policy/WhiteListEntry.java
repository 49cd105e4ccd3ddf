/*
 * A custom list entry tagged with the custom whitelist dictionary type; all of its data is held by
 * CustomListEntry.
 */
package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;

/**
 * An entry of a custom whitelist.
 */
public class WhiteListEntry extends CustomListEntry {

    /**
     * PacketInspectionServiceImpl builds these for enabled policies whose artifact is
     * PRIORITY_WHITELIST.
     */
    public WhiteListEntry(String entry, String entryId, String groupId, boolean isEnabled,
                     Action action, ScheduleInfo schedule) {
        super(entry, entryId, groupId, isEnabled, action, schedule);
    }

    @Override
    public DictionaryType getDictionaryType() {
        return DictionaryType.CUSTOM_WHITELIST;
    }
}
