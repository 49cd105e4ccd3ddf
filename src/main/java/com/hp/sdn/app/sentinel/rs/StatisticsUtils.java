/*
 * Helpers for the statistics endpoints. They turn a QueryInterval into the TimeBlocks factory for
 * that interval length, and pass it with a start and end time to PairTimelineFiller. The result is
 * an iterator over long pairs laid out on those time blocks.
 */
package com.hp.sdn.app.sentinel.rs;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.time.PairTimelineFiller;
import com.hp.sdn.app.sentinel.stats.time.TimeBlockFactory;
import com.hp.sdn.app.sentinel.stats.time.TimeBlocks;

public final class StatisticsUtils {

    private StatisticsUtils() {
    }

    /**
     * hour uses TimeBlocks.HOUR, while day, week and month use the LOCAL_ variants. Any value the
     * switch does not list yields null, and a null interval throws NullPointerException at the
     * switch.
     */
    public static TimeBlockFactory getTimeBlockFactory(QueryInterval interval) {
        TimeBlockFactory tbFactory = null;
        switch (interval) {
            case hour:
                tbFactory = TimeBlocks.HOUR;
                break;
            case day:
                tbFactory = TimeBlocks.LOCAL_DAY;
                break;
            case week:
                tbFactory = TimeBlocks.LOCAL_WEEK;
                break;
            case month:
                tbFactory = TimeBlocks.LOCAL_MONTH;
                break;
        }
        return tbFactory;
    }

    /**
     * Delegates directly to PairTimelineFiller, using the factory that getTimeBlockFactory picks
     * for the interval.
     */
    public static FuncIterator<UniformPair<Long, Long>> fillTimeline(
            Iterable<UniformPair<Long, Long>> iterable,
            long startTime, long endTime,
            QueryInterval interval) {
        return PairTimelineFiller.iterator(iterable,
                                           startTime,
                                           endTime,
                                           getTimeBlockFactory(interval));
    }
}
