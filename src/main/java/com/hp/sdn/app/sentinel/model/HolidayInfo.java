/*
 * Holds a holiday's id, name and calendar date. The constructor gives a null or empty id a fresh
 * random UUID string, so a new entry always has an identifier.
 */
package com.hp.sdn.app.sentinel.model;

import java.time.LocalDate;
import java.util.UUID;

/**
 * A named holiday on one date; an empty id gets a new random id.
 */
public class HolidayInfo {

    private final String id;
    private final String name;
    private final LocalDate date;

    public HolidayInfo(String id, String name, LocalDate date) {
        // Both null and "" lead to a new id, so two calls with an empty id give two different
        // holidays.
        this.id = (id == null || id.isEmpty()) ? UUID.randomUUID().toString() : id;
        this.name = name;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "Holiday[id=" + id + ", name=" + name + ", date=" + date + "]";
    }
}
