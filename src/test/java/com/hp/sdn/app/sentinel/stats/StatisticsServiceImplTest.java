package com.hp.sdn.app.sentinel.stats;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StatisticsServiceImplTest {

    private static List<DnsRecord> at(long... times) {
        List<DnsRecord> res = new ArrayList<>();
        for (long t : times) {
            res.add(DnsRecord.parse(Instant.ofEpochMilli(t)
                    + " 127.0.0.1 1 10.0.0.1 00:00:00:00:00:01 - a.example"));
        }
        return res;
    }

    @Test
    public void rateRules() {
        assertEquals(0, StatisticsServiceImpl.perSecond(0));
        assertEquals(1, StatisticsServiceImpl.perSecond(1));
        assertEquals(1, StatisticsServiceImpl.perSecond(60));
        assertEquals(2, StatisticsServiceImpl.perSecond(61));

        // a window is the minute from a request on: requests 60 s apart never share one
        List<DnsRecord> r = at(0, 1, 59_999, 60_000, 60_001, 120_000);
        assertEquals(0, StatisticsServiceImpl.busiestMinute(at(), 0));
        assertEquals(3, StatisticsServiceImpl.busiestMinute(r, 0));
        assertEquals(2, StatisticsServiceImpl.busiestMinute(r, 60_001));
        assertEquals(2, StatisticsServiceImpl.lastMinute(r, 120_000));
        assertEquals(0, StatisticsServiceImpl.lastMinute(r, 180_000));

        assertEquals(100, StatisticsServiceImpl.gaugeMax(0));
        assertEquals(100, StatisticsServiceImpl.gaugeMax(100));
        assertEquals(200, StatisticsServiceImpl.gaugeMax(101));
    }
}
