/*
 * Checks holidays under /holidays: one holiday is created, listed, moved to the next day and
 * deleted, and invalid names, dates and ids are refused. Ids are taken from the Location header
 * with CustomListIT.id.
 */
package com.hp.sdn.app.sentinel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HolidaysIT {

    @Test
    public void holidaysAreCreatedUpdatedAndDeleted() throws Exception {
        String name = "Day-" + System.nanoTime();
        Host.Reply r = Host.call("POST", "/holidays", "{\"name\":\"" + name + "\",\"date\":\"2030-12-25\"}");
        assertEquals(r.body, 201, r.status);
        String id = CustomListIT.id(r);
        assertTrue(Host.call("GET", "/holidays", null).body.contains("\"date\":\"2030-12-25\""));
        // A name with a space, a two-character name and a date not in year-month-day form are
        // refused.
        assertEquals(400, Host.call("POST", "/holidays", "{\"name\":\"New Year\",\"date\":\"2030-01-01\"}").status);
        assertEquals(400, Host.call("POST", "/holidays", "{\"name\":\"NY\",\"date\":\"2030-01-01\"}").status);
        assertEquals(400, Host.call("POST", "/holidays", "{\"name\":\"Newyear\",\"date\":\"1 Jan\"}").status);

        String upd = "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"date\":\"2030-12-26\"}";
        // A path id that differs from the id in the body is refused.
        assertEquals(400, Host.call("PUT", "/holidays/other", upd).status);
        assertEquals(202, Host.call("PUT", "/holidays/" + id, upd).status);
        assertTrue(Host.call("GET", "/holidays", null).body.contains("\"date\":\"2030-12-26\""));

        assertEquals(204, Host.call("DELETE", "/holidays/" + id, null).status);
        assertTrue(!Host.call("GET", "/holidays", null).body.contains(id));
    }
}
