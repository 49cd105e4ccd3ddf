package com.hp.sdn.app.sentinel.stats.time;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.TimeUnit;

/**
 * The block sizes of statistics timelines. Hours are aligned on the epoch; days, weeks (starting
 * on Monday) and months start at local midnight in the system default time zone, so they follow
 * daylight saving changes.
 */
public enum TimeBlocks implements TimeBlockFactory {

    HOUR {
        @Override
        public long blockStart(long time) {
            return Math.floorDiv(time, HOUR_MS) * HOUR_MS;
        }

        @Override
        public long nextBlockStart(long time) {
            return blockStart(time) + HOUR_MS;
        }
    },

    LOCAL_DAY {
        @Override
        LocalDate firstDay(LocalDate date) {
            return date;
        }

        @Override
        LocalDate nextFirstDay(LocalDate first) {
            return first.plusDays(1);
        }
    },

    LOCAL_WEEK {
        @Override
        LocalDate firstDay(LocalDate date) {
            return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        }

        @Override
        LocalDate nextFirstDay(LocalDate first) {
            return first.plusWeeks(1);
        }
    },

    LOCAL_MONTH {
        @Override
        LocalDate firstDay(LocalDate date) {
            return date.withDayOfMonth(1);
        }

        @Override
        LocalDate nextFirstDay(LocalDate first) {
            return first.plusMonths(1);
        }
    };

    private static final long HOUR_MS = TimeUnit.HOURS.toMillis(1);

    /** First day of the local block holding the date (local blocks only). */
    LocalDate firstDay(LocalDate date) {
        throw new UnsupportedOperationException();
    }

    /** First day of the local block after the one starting on the given day (local blocks only). */
    LocalDate nextFirstDay(LocalDate first) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long blockStart(long time) {
        ZoneId zone = ZoneId.systemDefault();
        return startOf(firstDay(localDate(time, zone)), zone);
    }

    @Override
    public long nextBlockStart(long time) {
        ZoneId zone = ZoneId.systemDefault();
        return startOf(nextFirstDay(firstDay(localDate(time, zone))), zone);
    }

    private static LocalDate localDate(long time, ZoneId zone) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), zone).toLocalDate();
    }

    private static long startOf(LocalDate day, ZoneId zone) {
        return day.atStartOfDay(zone).toInstant().toEpochMilli();
    }
}
