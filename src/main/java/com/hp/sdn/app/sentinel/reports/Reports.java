package com.hp.sdn.app.sentinel.reports;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The generated PDF reports, kept by report id so that clients can fetch them again.
 */
public final class Reports {

    private static final Map<String, File> CACHE = new ConcurrentHashMap<>();

    private Reports() {
    }

    /** Keeps the report file under the id. */
    public static void cacheReport(String id, File report) {
        CACHE.put(id, report);
    }

    /**
     * Returns the report file kept under the id.
     *
     * @throws NullPointerException if no report is kept under the id, or its file is gone
     */
    public static File getCachedReport(String id) {
        File report = CACHE.get(id);
        if (report == null || !report.isFile()) {
            throw new NullPointerException("No report " + id);
        }
        return report;
    }
}
