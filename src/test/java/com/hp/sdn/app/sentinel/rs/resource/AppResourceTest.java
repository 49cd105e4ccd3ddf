/*
 * Checks that hidePasswords replaces every value of the named key with "...", including a value
 * with an escaped quote and a key with spaces around the colon.
 */
package com.hp.sdn.app.sentinel.rs.resource;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppResourceTest {

    @Test
    public void everyPasswordOfALineIsHidden() {
        String users = "[{\"name\":\"a\",\"password\":\"one\"},{\"name\":\"b\",\"password\" : \"t\\\"wo\"}]";
        assertEquals("[{\"name\":\"a\",\"password\":\"...\"},{\"name\":\"b\",\"password\" : \"...\"}]",
                AppResource.hidePasswords(users, "password"));
    }
}
