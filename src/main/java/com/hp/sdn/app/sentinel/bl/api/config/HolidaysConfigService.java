/*
 * Lists, adds, updates and deletes the configured holidays; delete takes the holiday's id.
 */
package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.model.HolidayInfo;

import java.util.List;

/**
 * Configured holidays.
 */
public interface HolidaysConfigService {

    List<HolidayInfo> loadAll();

    void add(HolidayInfo holiday);

    void update(HolidayInfo holiday);

    void delete(String id);
}
