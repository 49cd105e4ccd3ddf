package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.stats.QueryInterval;

import java.io.File;
import java.util.GregorianCalendar;

import net.sf.jasperreports.engine.JRException;

/**
 * PDF reports. Each report is returned as (report id, file); the file is null if generation
 * failed.
 */
public interface ReportService {

    /**
     * @param types comma separated statistics types
     * @param reportType "graph" or "table"
     * @param graphType "line", "bar", "pie" or "none"
     */
    UniformPair<String, File> getReport(String types, GregorianCalendar start,
                                        GregorianCalendar end, QueryInterval interval,
                                        String reportType, String graphType) throws JRException;

    UniformPair<String, File> getQuarantinedUsersReport() throws JRException;

    UniformPair<String, File> getLicenseComplianceReport(GregorianCalendar start,
                                                         GregorianCalendar end) throws JRException;
}
