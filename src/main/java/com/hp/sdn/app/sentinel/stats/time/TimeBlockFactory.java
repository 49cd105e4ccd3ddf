package com.hp.sdn.app.sentinel.stats.time;

/**
 * Divides the time line into consecutive blocks (buckets) of one kind. Times are in ms since the
 * epoch.
 */
public interface TimeBlockFactory {

    /** Returns the start of the block that holds the given time. */
    long blockStart(long time);

    /** Returns the start of the block that follows the one holding the given time. */
    long nextBlockStart(long time);
}
