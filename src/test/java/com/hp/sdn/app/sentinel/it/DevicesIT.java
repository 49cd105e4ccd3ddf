/*
 * Checks how the devices resource turns the inventory written by Inventory.write into display
 * texts, and how actions on a data path or its VLANs change the active flags. The @Before method
 * rewrites that inventory before each test: three devices with five data paths, described by JSON
 * fragments in single quotes. The first test compares each data path's derived mode and status
 * texts. The second sends actions and reads the flags back through the active helper.
 */
package com.hp.sdn.app.sentinel.it;

import static com.hp.sdn.app.sentinel.it.Inventory.device;
import static com.hp.sdn.app.sentinel.it.Inventory.dp;
import static com.hp.sdn.app.sentinel.it.Inventory.get;
import static com.hp.sdn.app.sentinel.it.Inventory.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DevicesIT {

    /**
     * Prefix that marks a data path as connected; dv:05 leaves it out, so the first test can check
     * an unconnected data path.
     */
    static final String C = "'connected':true,";

    @Before
    public void inventory() throws Exception {
        // The trailing numbers passed to dp are the data path's VLANs as the second test sees
        // them: dv:01 carries 10 and 20, dv:02 carries 10, and the others carry none.
        Inventory.write(
                device("dv-1", "10.7.0.1", "'manufacturer':'HP','siSupported':true,'siStatus':true,'tunnelStatus':'UP',",
                        dp("dv:01", C + "'protocol':'1.3','channels':['OPEN_FLOW','SERVICE_INSERTION'],'mode':'INSPECTING_SI',", 10, 20),
                        dp("dv:02", C + "'channels':['MIRROR'],'mode':'AUDITING',", 10)),
                device("dv-2", "10.7.0.2", "",
                        dp("dv:03", C + "'channels':[],'mode':'DISABLED','disableReason':'port down',"),
                        dp("dv:04", C + "'channels':['OPEN_FLOW'],'mode':'NORMAL',")),
                device("dv-3", "10.7.0.3", "'siSupported':true,",
                        dp("dv:05", "'channels':['OPEN_FLOW'],'mode':'INSPECTING_OF',")));
    }

    @Test
    public void modesAndStatusesMapToTheirTexts() throws Exception {
        JsonNode all = get("/devices");
        // deviceCount counts the three devices, while the devices array holds the data paths,
        // keyed here by their ids.
        assertEquals(3, all.get("deviceCount").asInt());
        Map<String, JsonNode> d = new HashMap<>();
        all.get("devices").forEach(n -> d.put(n.get("id").asText(), n));
        // Each row holds a data path id followed by the expected maxMode, currentMode, siStatus,
        // tunnelStatus and sdnProtocol. For example, dv:04 has the OPEN_FLOW channel but mode
        // NORMAL, so its maximum is inline openflow while its current mode is disabled. With no
        // protocol given, sdnProtocol reads Unknown.
        String[][] expect = {
            {"dv:01", "inline service insertion", "inline service insertion", "Enabled", "Tunnels Up", "1.3"},
            {"dv:02", "mirror", "mirror", "Enabled", "Tunnels Up", "Unknown"},
            {"dv:03", "n/a", "disabled[port down]", "Not Supported", "Tunnels Not Supported", "Unknown"},
            {"dv:04", "inline openflow", "disabled", "Not Supported", "Tunnels Not Supported", "Unknown"}};
        for (String[] e : expect) {
            JsonNode n = d.get(e[0]);
            // Joining the expected and actual values with "|" gives one assertion per row whose
            // failure message shows all six values.
            assertEquals(String.join("|", e), String.join("|", e[0], n.get("maxMode").asText(),
                    n.get("currentMode").asText(), n.get("siStatus").asText(), n.get("tunnelStatus").asText(),
                    n.get("sdnProtocol").asText()));
        }
        JsonNode off = d.get("dv:05");
        assertEquals("Disabled Tunnels Not Configured", off.get("siStatus").asText() + " " + off.get("tunnelStatus").asText());
        // An unconnected data path reports connected as false and has no currentMode or maxMode
        // field at all.
        assertFalse(off.get("connected").asBoolean() || off.has("currentMode") || off.has("maxMode"));
    }

    @Test
    public void oneDeviceVlanAndActions() throws Exception {
        assertEquals("v20", get("/devices/dv:01/vlan/20").get("name").asText());
        assertEquals(404, status("GET", "/devices/dv:99", null));
        assertEquals(404, status("GET", "/devices/dv:01/vlan/30", null));
        // The data-path action body is a bare word whose case is ignored: "inactive" and "ACTIVE"
        // both succeed, while empty text and "maybe" are refused.
        assertEquals(200, status("POST", "/devices/dv:01/action", "inactive"));
        assertEquals("false [false, false]", active("dv:01"));
        // Scope switch turns on only VLAN 20 of dv:01; the data path itself stays inactive.
        assertEquals(200, status("POST", "/devices/dv:01/vlan/20/action", "{'active':true,'scope':'switch'}"));
        assertEquals("false [false, true]", active("dv:01"));
        // Activating the data path also sets every one of its VLANs active.
        assertEquals(200, status("POST", "/devices/dv:01/action", "ACTIVE"));
        assertEquals("true [true, true]", active("dv:01"));
        // scope vlan: the VLAN on every data path
        assertEquals(200, status("POST", "/devices/dv:01/vlan/10/action", "{'active':false,'scope':'vlan'}"));
        assertEquals("true [false, true]", active("dv:01"));
        assertEquals("true [false]", active("dv:02"));
        status("POST", "/devices/dv:01/vlan/10/action", "{'active':true,'scope':'vlan'}");
        assertEquals("true [true]", active("dv:02"));

        for (String bad : new String[] {"", "maybe"}) {
            assertEquals(bad, 400, status("POST", "/devices/dv:01/action", bad));
        }
        // A VLAN action needs active as a boolean and a scope of switch or vlan.
        for (String bad : new String[] {"{}", "{'active':true}", "{'active':'yes','scope':'vlan'}",
                "{'active':true,'scope':'all'}"}) {
            assertEquals(bad, 400, status("POST", "/devices/dv:01/vlan/10/action", bad));
        }
    }

    /**
     * Reads one data path and prints its own flag, then its VLANs' flags in reply order, e.g.
     * "true [false, true]" for an active dv:01 whose VLAN 10 is off.
     */
    private static String active(String dpId) throws Exception {
        JsonNode dp = get("/devices/" + dpId);
        StringBuilder sb = new StringBuilder();
        dp.get("vlans").forEach(v -> sb.append(sb.length() > 0 ? ", " : "").append(v.get("active").asBoolean()));
        return dp.get("active").asBoolean() + " [" + sb + "]";
    }
}
