/*
 * Tests PairTimelineFiller, which turns (time, count) pairs into one pair per time block from the
 * block holding the start through the block holding the end. Counts inside a block are summed, and
 * empty blocks get 0. The tests set the JVM default zone before using the local blocks, and the
 * @After method restores the saved zone so other tests are not affected.
 */
package com.hp.sdn.app.sentinel.stats.time;

import static org.junit.Assert.assertEquals;

import com.hp.sdn.app.sentinel.collections.UniformPair;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class PairTimelineFillerTest {

    /**
     * Captured when the test instance is built, before any test changes the default zone.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    private static long at(String localTime, String zone) {
        return LocalDateTime.parse(localTime).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
    }

    private static UniformPair<Long, Long> p(long time, long count) {
        return UniformPair.newInstance(time, count);
    }

    /**
     * Renders each emitted pair as time=count so whole timelines compare as lists.
     */
    private static List<String> fill(long start, long end, TimeBlockFactory blocks,
                                     List<UniformPair<Long, Long>> data) {
        List<String> res = new ArrayList<>();
        for (UniformPair<Long, Long> e : PairTimelineFiller.iterator(data, start, end, blocks)) {
            res.add(e.getFirst() + "=" + e.getSecond());
        }
        return res;
    }

    @Test
    public void hourGapsAreFilledWithZeros() {
        long h10 = at("2024-03-01T10:00", "UTC");
        long hour = 3600_000L;
        List<UniformPair<Long, Long>> data = Arrays.asList(p(h10 - hour, 9), p(h10, 5),
                p(h10 + 2 * hour + 60_000, 3), p(h10 + 2 * hour + 120_000, 2));
        // A start at 10:15 still yields the 10:00 block. The point before 10:00 is dropped, the
        // two points after 12:00 sum to 3 + 2 = 5, and the block holding the 13:05 end is emitted.
        assertEquals(Arrays.asList(h10 + "=5", (h10 + hour) + "=0", (h10 + 2 * hour) + "=5",
                (h10 + 3 * hour) + "=0"),
                fill(h10 + 900_000, h10 + 3 * hour + 300_000, TimeBlocks.HOUR, data));
        // An end before the start gives no blocks.
        assertEquals(Arrays.asList(), fill(h10, h10 - 1, TimeBlocks.HOUR, data));
    }

    @Test
    public void localDaysFollowDaylightSaving() {
        String zone = "Europe/Paris";
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        long d30 = at("2024-03-30T00:00", zone), d31 = at("2024-03-31T00:00", zone);
        long a01 = at("2024-04-01T00:00", zone);
        // Daylight saving begins during the d31 day in Paris, so that local day lasts 23 hours.
        assertEquals(23 * 3600_000L, a01 - d31);
        List<UniformPair<Long, Long>> data = Arrays.asList(p(at("2024-03-31T23:30", zone), 4));
        // The third block must start at local midnight a01, 23 hours after d31 rather than 24. A
        // start 1 ms after d30 still yields the d30 block.
        assertEquals(Arrays.asList(d30 + "=0", d31 + "=4", a01 + "=0"),
                fill(d30 + 1, at("2024-04-01T08:00", zone), TimeBlocks.LOCAL_DAY, data));
    }

    @Test
    public void localMonthsAndWeeksStartOnLocalBoundaries() {
        String zone = "America/New_York";
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        List<UniformPair<Long, Long>> data = Arrays.asList(p(at("2024-02-29T23:59", zone), 7),
                p(at("2024-03-01T00:00", zone), 1));
        // January is emitted with 0 because the start falls in it. The 23:59 point counts for
        // February, and the midnight point opens March.
        assertEquals(Arrays.asList(at("2024-01-01T00:00", zone) + "=0",
                at("2024-02-01T00:00", zone) + "=7", at("2024-03-01T00:00", zone) + "=1"),
                fill(at("2024-01-20T12:00", zone), at("2024-03-05T00:00", zone),
                        TimeBlocks.LOCAL_MONTH, data));
        // Weeks begin at Monday local midnight, so both points fall in the first week and sum to 7
        // + 1 = 8. An end at 01:00 on the next Monday adds one more empty block.
        assertEquals(Arrays.asList(at("2024-02-26T00:00", zone) + "=8",
                at("2024-03-04T00:00", zone) + "=0"),
                fill(at("2024-02-29T10:00", zone), at("2024-03-04T01:00", zone),
                        TimeBlocks.LOCAL_WEEK, data));
    }
}
