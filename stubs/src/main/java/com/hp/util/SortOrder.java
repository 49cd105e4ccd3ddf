// Stand-in for the SDN controller SDK: com.hp.util.SortOrder.
package com.hp.util;

/**
 * Sort direction.
 */
public enum SortOrder {
    ASCENDING,
    DESCENDING
}
