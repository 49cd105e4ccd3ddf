/*
 * Tests the schedules resource: create, read, update and delete. It also checks that names are
 * unique and that no two schedules share a configuration, with days in another order counting as
 * the same one. schedule builds the JSON with a single one-hour range from the given start.
 * randomStart picks the start, so a run's configuration rarely matches one left by an earlier run.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

public class SchedulesIT {

    /** A schedule JSON with a random start time, so that its configuration is new. */
    static String schedule(String id, String name, LocalTime start, String days) {
        // With a null id the id field is left out, as a POST needs; days is spliced in raw, so it
        // must be empty or quoted names separated by commas.
        return "{" + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"name\":\"" + name
               + "\",\"ranges\":[{\"start\":\"" + start + "\",\"end\":\"" + start.plusHours(1)
               + "\",\"days\":[" + days + "]}]}";
    }

    static LocalTime randomStart() {
        // Seconds 1 to 79999 of the day, so start plus one hour stays before midnight; second
        // 79999 is 22:13:19 and its range ends at 23:13:19.
        return LocalTime.ofSecondOfDay(ThreadLocalRandom.current().nextInt(1, 80000));
    }

    @Test
    public void schedulesAreCreatedReadUpdatedAndDeleted() throws Exception {
        String name = "s" + System.nanoTime();
        LocalTime start = randomStart();
        // Days may be given in any letter case, as friday shows.
        Host.Reply r = Host.call("POST", "/schedules", schedule(null, name, start, "\"MONDAY\",\"friday\""));
        assertEquals(r.body, 201, r.status);
        String id = CustomListIT.id(r);
        assertTrue(Host.call("GET", "/schedules", null).body.contains(id));
        assertEquals(name, Host.call("GET", "/schedules/" + id, null).json().get("name").asText());

        r = Host.call("PUT", "/schedules/" + id, schedule(id, name + "b", start, "\"MONDAY\""));
        assertEquals(r.body, 202, r.status);
        assertEquals("[\"MONDAY\"]", Host.call("GET", "/schedules/" + id, null).json()
                .get("ranges").get(0).get("days").toString());
        // The id in the path must match the id in the body.
        assertEquals(400, Host.call("PUT", "/schedules/other", schedule(id, name, start, "\"MONDAY\"")).status);
        // An empty days list is refused; the name and the start both differ from the schedule
        // above.
        assertEquals(400, Host.call("POST", "/schedules", schedule(null, name + "c", start.minusHours(1), "")).status);

        assertEquals(204, Host.call("DELETE", "/schedules/" + id, null).status);
        assertTrue(!Host.call("GET", "/schedules", null).body.contains(id));
    }

    @Test
    public void namesAndConfigurationsAreUnique() throws Exception {
        String name = "u" + System.nanoTime();
        LocalTime start = randomStart();
        // other is seven minutes later, so a and b differ only in start, and the clashing POST
        // below uses three minutes later, a start neither has.
        LocalTime other = start.plusMinutes(7);
        String days = "\"TUESDAY\",\"SUNDAY\"";
        String a = CustomListIT.id(Host.call("POST", "/schedules", schedule(null, name, start, days)));
        String b = CustomListIT.id(Host.call("POST", "/schedules", schedule(null, name + "b", other, days)));

        Host.Reply r = Host.call("POST", "/schedules", schedule(null, name, start.plusMinutes(3), days));
        // A clash is reported in the body with the words same name or same configuration.
        assertTrue(r.body, r.status == 400 && r.body.contains("same name"));
        // same ranges, days in another order
        r = Host.call("POST", "/schedules", schedule(null, name + "c", start, "\"SUNDAY\",\"TUESDAY\""));
        assertTrue(r.body, r.status == 400 && r.body.contains("same configuration"));
        // an update may keep its own name and configuration, not take another's
        assertEquals(202, Host.call("PUT", "/schedules/" + a, schedule(a, name, start, days)).status);
        r = Host.call("PUT", "/schedules/" + a, schedule(a, name + "b", start, days));
        assertTrue(r.body, r.status == 400 && r.body.contains("same name"));
        r = Host.call("PUT", "/schedules/" + a, schedule(a, name, other, days));
        assertTrue(r.body, r.status == 400 && r.body.contains("same configuration"));

        assertEquals(204, Host.call("DELETE", "/schedules/" + a, null).status);
        assertEquals(204, Host.call("DELETE", "/schedules/" + b, null).status);
    }
}
