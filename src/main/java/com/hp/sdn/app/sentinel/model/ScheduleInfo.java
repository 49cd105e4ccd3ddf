/*
 * Holds a named schedule as a list of time ranges, each a start time, an end time and the days of
 * the week on which it recurs. TimeRange compares and hashes by all three values, so two ranges
 * built separately with equal times and days are equal. The list and day sets are kept as passed,
 * and nothing checks that a start comes before its end. A null or empty schedule id gets a random
 * UUID string.
 */
package com.hp.sdn.app.sentinel.model;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A named schedule: the time ranges in which a policy applies. An empty id gets a new random id.
 */
public class ScheduleInfo {

    /** A daily time range on the given days of the week. */
    public static class TimeRange {
        private final LocalTime startTime;
        private final LocalTime endTime;
        private final Set<DayOfWeek> days;

        public TimeRange(LocalTime startTime, LocalTime endTime, Set<DayOfWeek> days) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.days = days;
        }

        public LocalTime getStartTime() {
            return startTime;
        }

        public LocalTime getEndTime() {
            return endTime;
        }

        public Set<DayOfWeek> getDays() {
            return days;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TimeRange)) {
                return false;
            }
            TimeRange r = (TimeRange) o;
            // Compares times and the day sets by value; a null field on this object throws
            // NullPointerException.
            return startTime.equals(r.startTime) && endTime.equals(r.endTime) && days.equals(r.days);
        }

        @Override
        public int hashCode() {
            // Built from the same three values equals compares, so equal ranges always hash alike.
            return Objects.hash(startTime, endTime, days);
        }

        @Override
        public String toString() {
            // For example 08:00 to 17:00 on Monday and Tuesday in an EnumSet prints as
            // "08:00-17:00 [MONDAY, TUESDAY]".
            return startTime + "-" + endTime + " " + days;
        }
    }

    private final String id;
    private final String name;
    private final List<TimeRange> ranges;

    public ScheduleInfo(String id, String name, List<TimeRange> ranges) {
        // Both null and "" lead to a new random id.
        this.id = (id == null || id.isEmpty()) ? UUID.randomUUID().toString() : id;
        this.name = name;
        this.ranges = ranges;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<TimeRange> getRanges() {
        return ranges;
    }

    @Override
    public String toString() {
        return "Schedule[id=" + id + ", name=" + name + ", ranges=" + ranges + "]";
    }
}
