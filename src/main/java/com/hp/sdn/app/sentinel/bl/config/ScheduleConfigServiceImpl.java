/*
 * Stores schedules in memory, keyed by id in insertion order, and every method is synchronized on
 * the instance. Lookups by id, by name or by the set of time ranges return null when nothing
 * matches. add, update and delete check the id first and throw IllegalArgumentException on a
 * duplicate or missing one.
 */
package com.hp.sdn.app.sentinel.bl.config;

import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.utils.Check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * The schedules, in memory.
 */
@Component(immediate = true)
@Service(ScheduleConfigService.class)
public class ScheduleConfigServiceImpl implements ScheduleConfigService {

    private final Map<String, ScheduleInfo> schedules = new LinkedHashMap<>();

    @Override
    public synchronized List<ScheduleInfo> loadAll() {
        return new ArrayList<>(schedules.values());
    }

    @Override
    public synchronized ScheduleInfo findById(String id) {
        return schedules.get(id);
    }

    @Override
    public synchronized ScheduleInfo findByName(String name) {
        // This is a linear scan in insertion order, so if several schedules share a name, the one
        // added first is returned.
        for (ScheduleInfo s : schedules.values()) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }

    /** The ranges are compared as sets: their order does not matter. */
    @Override
    public synchronized ScheduleInfo findSchedule(ScheduleInfo schedule) {
        for (ScheduleInfo s : schedules.values()) {
            // Comparing the ranges as sets also ignores duplicates, so [A, B, A] equals [B, A].
            // The first stored match is returned, and it can be the very schedule passed in.
            if (new HashSet<>(s.getRanges()).equals(new HashSet<>(schedule.getRanges()))) {
                return s;
            }
        }
        return null;
    }

    @Override
    public synchronized void add(ScheduleInfo schedule) {
        Check.notNull(schedule, "Parameter schedule must not be null");
        // add never overwrites an entry; an existing id has to go through update.
        if (schedules.containsKey(schedule.getId())) {
            throw new IllegalArgumentException("Parameter id: a schedule with id "
                    + schedule.getId() + " exists");
        }
        schedules.put(schedule.getId(), schedule);
    }

    @Override
    public synchronized void update(ScheduleInfo schedule) {
        Check.notNull(schedule, "Parameter schedule must not be null");
        if (!schedules.containsKey(schedule.getId())) {
            throw new IllegalArgumentException("Parameter id: no schedule with id " + schedule.getId());
        }
        // Replacing the value under an existing key keeps the schedule's position in loadAll
        // order.
        schedules.put(schedule.getId(), schedule);
    }

    @Override
    public synchronized void delete(String id) {
        if (schedules.remove(id) == null) {
            throw new IllegalArgumentException("Parameter id: no schedule with id " + id);
        }
    }
}
