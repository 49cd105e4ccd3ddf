// Stand-in for the SDN controller SDK: com.hp.util.PageRequest.
package com.hp.util;

/**
 * Request for one page of a result: the page index (from 0) and the page size.
 */
public final class PageRequest {

    private final int pageIndex;
    private final int pageSize;

    public PageRequest(int pageIndex, int pageSize) {
        if (pageIndex < 0 || pageSize <= 0) {
            throw new IllegalArgumentException("Invalid page request: index " + pageIndex + ", size " + pageSize);
        }
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }
}
