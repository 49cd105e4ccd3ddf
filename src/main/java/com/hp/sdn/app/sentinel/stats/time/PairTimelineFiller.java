package com.hp.sdn.app.sentinel.stats.time;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.collections.UniformPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a sparse timeline of (time, count) pairs into one pair per time block, from the block
 * holding the start time to the block holding the end time, with a count of 0 for the blocks
 * that have no data.
 */
public final class PairTimelineFiller {

    private PairTimelineFiller() {
    }

    /**
     * Returns the filled timeline in time order. Each pair's time is moved to the start of its
     * block; counts falling in the same block are added; pairs outside the range are dropped.
     * An end time before the start time gives an empty timeline.
     */
    public static FuncIterator<UniformPair<Long, Long>> iterator(
            Iterable<UniformPair<Long, Long>> timeline, long startTime, long endTime,
            TimeBlockFactory blocks) {
        List<UniformPair<Long, Long>> filled = new ArrayList<>();
        if (endTime < startTime) {
            return new FuncIterator<>(filled.iterator());
        }
        long first = blocks.blockStart(startTime);
        Map<Long, Long> counts = new HashMap<>();
        for (UniformPair<Long, Long> pair : timeline) {
            long time = pair.getFirst();
            if (time >= first && time <= endTime) {
                counts.merge(blocks.blockStart(time), pair.getSecond(), Long::sum);
            }
        }
        for (long block = first; block <= endTime; block = blocks.nextBlockStart(block)) {
            filled.add(UniformPair.newInstance(block, counts.getOrDefault(block, 0L)));
        }
        return new FuncIterator<>(filled.iterator());
    }
}
