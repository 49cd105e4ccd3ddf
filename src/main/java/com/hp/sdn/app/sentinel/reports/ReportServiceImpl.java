/*
 * Builds PDF reports for DNS statistics, quarantined end points and licence compliance. Each
 * report method turns its data into rows of string maps keyed "section" plus "c1", "c2" and so on.
 * Each also builds a parameter map with a title, a subtitle and, in two of them, column headers.
 * Make then fills a compiled template with these, exports the PDF to a temporary file, and caches
 * it in Reports under a random id, which is returned with the file. Templates are compiled once
 * per name and reused.
 */
package com.hp.sdn.app.sentinel.reports;

import com.hp.sdn.app.sentinel.bl.api.config.ReportService;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.lic.LicenseComplInfo;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.sdn.app.sentinel.rest.StatisticsResource.Type;
import com.hp.sdn.app.sentinel.rs.StatisticsUtils;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.StatisticsService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes PDF reports with JasperReports from the templates next to this class, and keeps each in
 * {@link Reports} under a new id.
 */
@Component(immediate = true)
@Service(ReportService.class)
public class ReportServiceImpl implements ReportService {

    private static final Logger LOG = LoggerFactory.getLogger(ReportServiceImpl.class);
    /**
     * At most this many domains go into the top malicious domains section.
     */
    private static final int TOP = 10;

    @Reference
    private StatisticsService stats;
    @Reference
    private LicensingService licensing;
    @Reference
    private EndPointService endPoints;

    private final Map<String, JasperReport> templates = new HashMap<>();

    /**
     * Formats epoch milliseconds to the minute in the default time zone. A new formatter is made
     * on each call because SimpleDateFormat is not thread-safe.
     */
    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    /**
     * Cells are numbered from 1, so row("S", "a", "b") gives section=S, c1=a, c2=b.
     */
    private static Map<String, String> row(String section, String... cells) {
        Map<String, String> row = new HashMap<>();
        row.put("section", section);
        for (int i = 0; i < cells.length; i++) {
            row.put("c" + (i + 1), cells[i]);
        }
        return row;
    }

    private static <F> void add(List<Map<String, ?>> rows, String section, List<UniformPair<F, Long>> figures,
                                boolean times) {
        for (UniformPair<F, Long> f : figures) {
            // When times is set, the first value must be a Long in milliseconds and is shown as a
            // date; otherwise its string form is used. The count becomes the second cell.
            String label = times ? time((Long) f.getFirst()) : String.valueOf(f.getFirst());
            rows.add(row(section, label, String.valueOf(f.getSecond())));
        }
    }

    /** The timeline with a zero count in each bucket where no request fell. */
    private static List<UniformPair<Long, Long>> filled(List<UniformPair<Long, Long>> timeline, long from, long to,
                                                        QueryInterval interval) {
        List<UniformPair<Long, Long>> res = new ArrayList<>();
        // The filled timeline is copied into a list because add takes a List.
        StatisticsUtils.fillTimeline(timeline, from, to, interval).forEach(res::add);
        return res;
    }

    @Override
    public UniformPair<String, File> getReport(String types, GregorianCalendar start, GregorianCalendar end,
                                               QueryInterval interval, String reportType, String graphType)
            throws JRException {
        long from = start.getTimeInMillis();
        long to = end.getTimeInMillis();
        List<Map<String, ?>> rows = new ArrayList<>();
        // Types arrive as a comma-separated list, each trimmed, and the sections follow that
        // order: "totalDns, categories" gives the request timeline rows, then the category rows. A
        // type other than these four adds no rows.
        for (String name : types.split(",")) {
            Type type = Type.fromValue(name.trim());
            if (type == Type.totalDns) {
                add(rows, "Total DNS requests", filled(stats.getDNSRequestsTimeline(from, to, interval), from, to,
                        interval), true);
            } else if (type == Type.blockedDns) {
                add(rows, "Blocked DNS requests", filled(stats.getMaliciousDNSRequestsTimeline(from, to, interval),
                        from, to, interval), true);
            } else if (type == Type.topMaliciousDns) {
                List<UniformPair<String, Long>> domains = stats.getMaliciousDomains(from, to);
                // Cutting at the smaller of 10 and the size keeps subList in range: 4 domains give
                // all 4, and 25 give the first 10.
                add(rows, "Top malicious domains", domains.subList(0, Math.min(TOP, domains.size())), false);
            } else if (type == Type.categories) {
                add(rows, "Threat categories", stats.getThreats(from, to), false);
            }
        }
        // All sections share one two-column layout, with a time or name in the first cell and a
        // count in the second.
        Map<String, Object> params = header("DNS statistics", from, to);
        params.put("graphType", graphType);
        params.put("h1", "Time or name");
        params.put("h2", "Requests");
        // Only reportType "graph" picks the chart template; anything else, null included, gives
        // the table.
        return make("graph".equals(reportType) ? "chart" : "table", params, rows);
    }

    @Override
    public UniformPair<String, File> getQuarantinedUsersReport() throws JRException {
        List<Map<String, ?>> rows = new ArrayList<>();
        for (DisabledEndpointInfo e : endPoints.getDisabledEndpoints()) {
            // String.valueOf prints a null IP, MAC or action as "null" instead of failing.
            rows.add(row("Quarantined end points", String.valueOf(e.getIp()), String.valueOf(e.getMac()),
                    String.valueOf(e.getAction()), time(e.getDisabledTime())));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("title", "Quarantined end points");
        // The subtitle gives the time the report was made and ends with the number of rows.
        params.put("subtitle", "As of " + time(System.currentTimeMillis()) + ": " + rows.size());
        params.put("h1", "IP address");
        params.put("h2", "MAC address");
        params.put("h3", "Action");
        params.put("h4", "Time");
        return make("table", params, rows);
    }

    @Override
    public UniformPair<String, File> getLicenseComplianceReport(GregorianCalendar start, GregorianCalendar end)
            throws JRException {
        // The report's period is passed to licensing as epoch milliseconds, and the three figures
        // become three rows of one section.
        LicenseComplInfo info = licensing.getComplianceInfo(start.getTimeInMillis(), end.getTimeInMillis());
        List<Map<String, ?>> rows = new ArrayList<>();
        String section = "Licence compliance";
        rows.add(row(section, "Licensed end points", String.valueOf(info.getLicensedQty())));
        rows.add(row(section, "End points in use", String.valueOf(info.getQtyInUse())));
        rows.add(row(section, "Status", info.getComplianceStatus().getString()));
        return make("table", header("Licence compliance", start.getTimeInMillis(), end.getTimeInMillis()), rows);
    }

    private static Map<String, Object> header(String title, long from, long to) {
        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("subtitle", "From " + time(from) + " to " + time(to));
        return params;
    }

    /**
     * Synchronized so that two callers cannot compile and store the same template at once.
     */
    private synchronized JasperReport template(String name) throws JRException {
        JasperReport report = templates.get(name);
        if (report == null) {
            // The template is read from the classpath beside this class, for example
            // "table.jrxml". A failed compile throws before put, so nothing is cached and the next
            // call tries again.
            try (InputStream in = ReportServiceImpl.class.getResourceAsStream(name + ".jrxml")) {
                report = JasperCompileManager.compileReport(in);
            } catch (IOException e) {
                throw new JRException("Cannot read template " + name, e);
            }
            templates.put(name, report);
        }
        return report;
    }

    private UniformPair<String, File> make(String template, Map<String, Object> params, List<Map<String, ?>> rows)
            throws JRException {
        // Each row map becomes one record of the data source.
        JasperPrint print = JasperFillManager.fillReport(template(template), params,
                new JRMapCollectionDataSource(rows));
        String id = UUID.randomUUID().toString();
        try {
            // The temporary file name carries the same id as the cache entry.
            File pdf = Files.createTempFile("report-" + id, ".pdf").toFile();
            JasperExportManager.exportReportToPdfFile(print, pdf.getPath());
            // The file is cached only after the PDF is fully written, and an I/O failure is
            // rethrown as a JRException naming the id.
            Reports.cacheReport(id, pdf);
            LOG.info("Made report {} in {}", id, pdf);
            return UniformPair.newInstance(id, pdf);
        } catch (IOException e) {
            throw new JRException("Cannot write report " + id, e);
        }
    }
}
