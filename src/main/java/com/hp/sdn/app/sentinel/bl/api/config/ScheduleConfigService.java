package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;

import java.util.List;

/**
 * Configured schedules.
 */
public interface ScheduleConfigService {

    List<ScheduleInfo> loadAll();

    /** @return the schedule with this id, null if none */
    ScheduleInfo findById(String id);

    /** @return the schedule with this name, null if none */
    ScheduleInfo findByName(String name);

    /** @return a stored schedule with the same time ranges, null if none */
    ScheduleInfo findSchedule(ScheduleInfo schedule);

    void add(ScheduleInfo schedule);

    void update(ScheduleInfo schedule);

    void delete(String id);
}
