/*
 * Checks that TPFilter.apply keeps an entry only when its score reaches the minimum and its threat
 * type and country are in the filter's sets, where an empty set accepts any value. It returns null
 * otherwise.
 */
package com.hp.sdn.app.sentinel.tp.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.Set;

import org.junit.Test;

public class TPFilterTest {

    /**
     * Only score, threat type and country vary between entries.
     */
    private static TPEntry.FQDN entry(int score, String type, String country) {
        return new TPEntry.FQDN("d.example", score, type, country, "src");
    }

    @Test
    public void selectsByMinimumScoreThreatTypeAndCountry() {
        TPFilter any = new TPFilter("a", "Any", Set.of(), Set.of(), 80, Entry.Action.BLOCK);
        // A score equal to the minimum passes, and the result carries the filter's action.
        assertEquals(Entry.Action.BLOCK, any.apply(entry(80, "Botnet", "US")).action);
        assertNull("below the minimum score", any.apply(entry(79, "Botnet", "US")));

        TPFilter narrow = new TPFilter("n", "Narrow", Set.of("Botnet"), Set.of("RU", "CN"), 0,
                                       Entry.Action.MONITOR);
        assertNotNull(narrow.apply(entry(1, "Botnet", "CN")));
        assertNull("other threat type", narrow.apply(entry(99, "Phishing", "CN")));
        assertNull("other country", narrow.apply(entry(99, "Botnet", "US")));
    }
}
