// Stand-in for the SDN controller SDK: com.hp.util.Page.
package com.hp.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page of a result, with the number of records in the whole result.
 */
public final class Page<T> {

    private final List<T> data;
    private final long recordCount;

    public Page(List<T> data, long recordCount) {
        this.data = Collections.unmodifiableList(new ArrayList<>(data));
        this.recordCount = recordCount;
    }

    public List<T> getData() {
        return data;
    }

    public long getRecordCount() {
        return recordCount;
    }
}
