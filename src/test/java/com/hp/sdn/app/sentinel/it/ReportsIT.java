/*
 * Tests the PDF reports over HTTP. Request records are written through StatisticsIT, then the
 * statistics, compliance and quarantine reports are requested, and PDFBox extracts the text of
 * each PDF so the figures can be looked for. Each generated report is fetched again by the id at
 * the end of its Location header and must match byte for byte. Missing required parameters must
 * give 400 and unknown ids 404.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

public class ReportsIT {

    private static final long HOUR = StatisticsIT.HOUR;
    private static final String MAC = "00:bb:00:00:00:07";

    /** Writes two blocked requests and one allowed one; returns the window that holds them. */
    private static String records() throws Exception {
        // Rounds the current time down to a multiple of HOUR and steps back three of them, so the
        // three records, at offsets 1000, 2000 and 3000 from base, lie in the past. The window
        // from base to base plus two HOUR holds all of them.
        long base = (System.currentTimeMillis() / HOUR - 3) * HOUR;
        StatisticsIT.writeRecords(List.of(
                StatisticsIT.rec(base + 1000, "127.0.0.1", 20, "10.7.0.7", MAC, "bob", "fine.example"),
                StatisticsIT.rec(base + 2000, "127.0.0.1", 20, "10.7.0.7", MAC, "bob", "evil.example", "botnet", "block"),
                StatisticsIT.rec(base + 3000, "127.0.0.1", 20, "10.7.0.7", MAC, "bob", "evil.example", "botnet", "block")));
        return StatisticsIT.window(base, base + 2 * HOUR);
    }

    /** The text of the PDF answer, checked to be a PDF. */
    private static String pdf(Host.Reply r) throws Exception {
        assertEquals(r.body, 200, r.status);
        // The content type is compared ignoring case.
        assertTrue(r.contentType, "application/pdf".equalsIgnoreCase(r.contentType));
        try (PDDocument doc = PDDocument.load(r.bytes)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Sorting by position keeps words in reading order, which the checks for adjacent
            // words such as "evil.example 2" rely on.
            stripper.setSortByPosition(true);
            return stripper.getText(doc);
        }
    }

    @Test
    public void statisticsReportsHoldTheFiguresAndAreKept() throws Exception {
        String window = records();
        Host.Reply table = Host.call("GET", "/statistics/reports?granularity=system&type=totalDns,topMaliciousDns,"
                + "categories&reportType=table" + window, null);
        String text = pdf(table);
        assertTrue(text, text.contains("evil.example") && text.contains("botnet") && text.contains("Total DNS requests"));
        // Collapsing whitespace lets the domain and its count of two blocked requests match as one
        // phrase, however the table lays them out.
        assertTrue(text, text.replaceAll("\\s+", " ").contains("evil.example 2"));
        // The report id is the last path segment of the Location header.
        String id = table.location.substring(table.location.lastIndexOf('/') + 1);
        assertArrayEquals(table.bytes, Host.call("GET", "/statistics/reports/" + id, null).bytes);
        assertEquals(404, Host.call("GET", "/statistics/reports/no-such-report", null).status);

        // Each graph type must still print the domain and place the section heading before it.
        for (String graph : new String[] {"line", "bar", "pie"}) {
            String chart = pdf(Host.call("GET", "/statistics/reports?granularity=system&type=topMaliciousDns"
                    + "&reportType=graph&graphType=" + graph + window, null));
            assertTrue(chart, chart.contains("evil.example"));
            // the section's heading above its chart and rows
            assertTrue(chart, chart.indexOf("Top malicious domains") < chart.indexOf("evil.example"));
        }
        // no rows: the title and subtitle still
        String none = pdf(Host.call("GET", "/statistics/reports?granularity=system&type=topMaliciousDns"
                + "&reportType=graph&graphType=bar" + StatisticsIT.window(0, HOUR), null));
        assertTrue(none, none.contains("DNS statistics") && none.contains("From 1970-01-01"));
        // Each request leaves out one required parameter: graphType for a graph, then granularity,
        // type and reportType.
        assertEquals(400, Host.call("GET", "/statistics/reports?granularity=system&type=totalDns&reportType=graph", null).status);
        assertEquals(400, Host.call("GET", "/statistics/reports?type=totalDns&reportType=table", null).status);
        assertEquals(400, Host.call("GET", "/statistics/reports?granularity=system&reportType=table", null).status);
        assertEquals(400, Host.call("GET", "/statistics/reports?granularity=system&type=totalDns", null).status);
    }

    @Test
    public void complianceReportCountsTheEndPointsInItsWindow() throws Exception {
        // substring(1) drops the leading & from the window so it can follow the ?.
        String text = pdf(Host.call("GET", "/license/compliancereport?" + records().substring(1), null))
                .replaceAll("\\s+", " ");
        assertTrue(text, text.contains("End points in use 1 Status noncompliant"));
        Host.Reply r = Host.call("GET", "/license/compliancereport?" + StatisticsIT.window(0, HOUR).substring(1), null);
        text = pdf(r).replaceAll("\\s+", " ");
        assertTrue(text, text.contains("Licensed end points 0 End points in use 0 Status compliant"));
        String id = r.location.substring(r.location.lastIndexOf('/') + 1);
        assertArrayEquals(r.bytes, Host.call("GET", "/license/compliancereport/" + id, null).bytes);
        assertEquals(404, Host.call("GET", "/license/compliancereport/unknown", null).status);
        assertEquals(400, Host.call("GET", "/license/compliancereport?startTime=yesterday", null).status);
    }

    @Test
    public void quarantineReportListsBlockedEndPoints() throws Exception {
        records();
        Host.Reply r = Host.call("GET", "/system/endpoint/report", null);
        String text = pdf(r);
        assertTrue(text, text.contains("10.7.0.7") && text.toLowerCase().contains(MAC) && text.contains("BLOCK"));
        // With an empty record list no end point is blocked, so the report shows a count of zero.
        StatisticsIT.writeRecords(List.of());
        text = pdf(Host.call("GET", "/system/endpoint/report", null));
        assertTrue(text, text.contains("Quarantined end points") && text.contains(": 0"));
    }
}
