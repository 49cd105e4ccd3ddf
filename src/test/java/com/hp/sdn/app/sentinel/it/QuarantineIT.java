/*
 * Tests the quarantine settings resource. PUT bodies are written with ' quotes and sent through
 * Inventory.status, and GET results are compared as text after turning " back into '. The tests
 * check which fields are kept between PUTs, and that a team member setting makes the redirect
 * servers this host's own address. They also check that every invalid body gets 400 and leaves the
 * stored settings unchanged.
 */
package com.hp.sdn.app.sentinel.it;

import static com.hp.sdn.app.sentinel.it.Inventory.get;
import static com.hp.sdn.app.sentinel.it.Inventory.status;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.InetAddress;

import org.junit.Test;

public class QuarantineIT {

    static final String Q = "/configuration/quarantine";

    @Test
    public void settingsAreKept() throws Exception {
        // The duplicated ACL address is expected to be stored once, and the expected string also
        // fixes the field order of the GET reply.
        assertEquals(202, status("PUT", Q, "{'responseType':'redirectionServer','ttl':60,'acl':['10.1.1.1','10.1.1.1'],"
                + "'blackListRedirectionServer':'10.9.9.9','greyListRedirectionServer':'10.9.9.8'}"));
        // not teamed: no serverType
        assertEquals("{'ttl':60,'responseType':'redirectionServer','blackListRedirectionServer':'10.9.9.9',"
                + "'greyListRedirectionServer':'10.9.9.8','acl':['10.1.1.1']}", get(Q).toString().replace('"', '\''));
        // The ttl may arrive as a string and is read back as a number; redirect servers left out
        // of this PUT keep their earlier values.
        assertEquals(202, status("PUT", Q, "{'responseType':'nxdomain','ttl':'30','acl':[]}"));
        assertEquals("{'ttl':30,'responseType':'nxdomain','blackListRedirectionServer':'10.9.9.9',"
                + "'greyListRedirectionServer':'10.9.9.8','acl':[]}", get(Q).toString().replace('"', '\''));
    }

    @Test
    public void inATeamTheRedirectAddressIsThisHost() throws Exception {
        // Restarting with a team member property places the host in a team; the finally block
        // restarts without it, so the other tests run without a team.
        Host.restart("-Dsentinel.team.members=10.0.0.2");
        try {
            // Both redirect addresses must equal the local host address as InetAddress resolves
            // it, even after a PUT that names none.
            String local = InetAddress.getLocalHost().getHostAddress();
            JsonNode q = get(Q);
            assertEquals("internal", q.path("serverType").asText());
            assertEquals(local, q.path("blackListRedirectionServer").asText());
            assertEquals(202, status("PUT", Q, "{'ttl':60,'responseType':'nxdomain','acl':[]}"));
            assertEquals(local, get(Q).path("greyListRedirectionServer").asText());
        } finally {
            Host.restart();
        }
    }

    @Test
    public void badSettingsAreRefusedAndChangeNothing() throws Exception {
        assertEquals(202, status("PUT", Q, "{'responseType':'nxdomain','ttl':45,'acl':['10.2.2.2']}"));
        // Kept as text so the final comparison catches any change, however small.
        String before = get(Q).toString();
        // Each body breaks one rule: missing responseType, an unknown responseType, a non-address
        // in the acl, a redirect server given with nxdomain, a non-address redirect server, and an
        // unknown field.
        String[] bad = {
            "{'ttl':45,'acl':[]}",
            "{'responseType':'drop','ttl':45,'acl':[]}",
            "{'responseType':'nxdomain','ttl':77,'acl':['10.3.3.3','not-an-ip']}",
            "{'responseType':'nxdomain','ttl':45,'acl':[],'blackListRedirectionServer':'10.9.9.9'}",
            "{'responseType':'redirectionServer','ttl':77,'acl':[],'blackListRedirectionServer':'nowhere'}",
            "{'responseType':'nxdomain','ttl':45,'acl':[],'extra':1}"};
        for (String b : bad) {
            assertEquals(b, 400, status("PUT", Q, b));
        }
        assertEquals(before, get(Q).toString());
    }
}
