package com.hp.sdn.app.sentinel.stats;

/**
 * Granularity of a statistics query: the length of one timeline bucket.
 */
public enum QueryInterval {
    hour, day, week, month
}
