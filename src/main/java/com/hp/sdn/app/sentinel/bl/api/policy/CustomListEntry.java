package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.resolver.Entry;

/**
 * An entry (domain or address) of a custom list, as applied by a policy.
 */
public abstract class CustomListEntry implements Entry {

    /** The domain or address. */
    public final String entry;
    public final String entryId;
    /** Id of the list the entry belongs to. */
    public final String groupId;
    public final boolean isEnabled;
    public final Entry.Action action;
    private final ScheduleInfo schedule;

    protected CustomListEntry(String entry, String entryId, String groupId, boolean isEnabled,
                              Entry.Action action, ScheduleInfo schedule) {
        this.entry = entry;
        this.entryId = entryId;
        this.groupId = groupId;
        this.isEnabled = isEnabled;
        this.action = action;
        this.schedule = schedule;
    }

    /** @return the schedule during which the entry applies */
    public ScheduleInfo getSchedule() {
        return schedule;
    }
}
