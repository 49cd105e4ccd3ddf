/*
 * Holds holidays in memory, keyed by id in insertion order, behind methods synchronized on the
 * instance. add requires a new id, while update and delete require an existing one. Each violation
 * of these rules throws IllegalArgumentException, and loadAll returns a fresh list.
 */
package com.hp.sdn.app.sentinel.bl.config;

import com.hp.sdn.app.sentinel.bl.api.config.HolidaysConfigService;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.sdn.app.sentinel.utils.Check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * The holidays, in memory.
 */
@Component(immediate = true)
@Service(HolidaysConfigService.class)
public class HolidaysConfigServiceImpl implements HolidaysConfigService {

    /**
     * Nothing here is persisted: each new instance starts with an empty map.
     */
    private final Map<String, HolidayInfo> holidays = new LinkedHashMap<>();

    @Override
    public synchronized List<HolidayInfo> loadAll() {
        return new ArrayList<>(holidays.values());
    }

    @Override
    public synchronized void add(HolidayInfo holiday) {
        Check.notNull(holiday, "Parameter holiday must not be null");
        if (holidays.containsKey(holiday.getId())) {
            throw new IllegalArgumentException("Parameter id: a holiday with id "
                    + holiday.getId() + " exists");
        }
        holidays.put(holiday.getId(), holiday);
    }

    @Override
    public synchronized void update(HolidayInfo holiday) {
        Check.notNull(holiday, "Parameter holiday must not be null");
        if (!holidays.containsKey(holiday.getId())) {
            throw new IllegalArgumentException("Parameter id: no holiday with id " + holiday.getId());
        }
        // Putting under an existing key keeps the holiday's original position in loadAll order.
        holidays.put(holiday.getId(), holiday);
    }

    @Override
    public synchronized void delete(String id) {
        // A null result from remove means the id was absent, so remove doubles as the existence
        // check.
        if (holidays.remove(id) == null) {
            throw new IllegalArgumentException("Parameter id: no holiday with id " + id);
        }
    }
}
