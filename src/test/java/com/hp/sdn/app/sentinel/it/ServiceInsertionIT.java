/*
 * Runs the service-insertion REST endpoints against the running program, with a device inventory
 * written through Inventory before each test. The setup stores three devices: si-up is flagged
 * siSupported and has a connected datapath; si-down is flagged siSupported with a stored siStatus
 * but its datapath has no connected flag; si-none has a connected datapath but no support flag.
 * Global service insertion is then switched off, so each test starts from the disabled state. The
 * tests drive per-device and global actions and the tunnel NIC setting, and check the replies and
 * refusals.
 */
package com.hp.sdn.app.sentinel.it;

import static com.hp.sdn.app.sentinel.it.Inventory.device;
import static com.hp.sdn.app.sentinel.it.Inventory.dp;
import static com.hp.sdn.app.sentinel.it.Inventory.get;
import static com.hp.sdn.app.sentinel.it.Inventory.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;

public class ServiceInsertionIT {

    /**
     * SI is the base path. NIC is filled by String.format with name, ipAddress and macAddress, in
     * that order.
     */
    static final String SI = "/configuration/serviceinsertion";
    static final String NIC = "/system/nic?name=%s&ipAddress=%s&macAddress=%s";

    @Before
    public void inventory() throws Exception {
        Inventory.write(
                device("si-up", "10.8.0.1", "'siSupported':true,", dp("si:01", "'connected':true,", 10)),
                device("si-down", "10.8.0.2", "'siSupported':true,'siStatus':true,", dp("si:02", "")),
                device("si-none", "10.8.0.3", "", dp("si:03", "'connected':true,")));
        // The global disable comes after the inventory write, so every test starts with global
        // service insertion off. Its status is not checked.
        status("POST", SI + "/action", "disable");
    }

    /**
     * Returns the "status" text of a GET on SI plus the given suffix, for example "/status" for
     * the global value or "/si-up/status" for one device.
     */
    private static String siStatus(String path) throws Exception {
        return get(SI + path).get("status").asText();
    }

    @Test
    public void serviceInsertionPerDeviceAndGlobal() throws Exception {
        // Only the two devices flagged siSupported are listed, and the first is si-up with its
        // datapath si:01.
        JsonNode devs = get(SI + "/supporteddevices").get("devices");
        assertEquals(2, devs.size());
        assertEquals("si-up si:01", devs.get(0).get("id").asText() + " " + devs.get(0).get("dpids").get(0).get("dpid").asText());
        // The global status is disabled from the setup, while si-down reports the siStatus stored
        // in its inventory entry.
        assertEquals("disabled enabled", siStatus("/status") + " " + siStatus("/si-down/status"));
        // A device without the support flag has no status and is answered with 400.
        assertEquals(400, status("GET", SI + "/si-none/status", null));
        // refused while global service insertion is off
        assertEquals(400, status("POST", SI + "/si-up/action", "enable"));
        // An action word other than enable or disable is refused.
        assertEquals(400, status("POST", SI + "/action", "sideways"));

        // The global enable answers one result per supported device: si-up succeeds, si-down fails
        // with "Device is not connected", and both report enabled. The body is the assertion
        // message, so a mismatch shows the whole reply.
        Host.Reply r = Host.call("POST", SI + "/action", "enable");
        assertEquals(r.body, "[Success, Failure] [Device is not connected] [enabled, enabled]",
                r.json().findValuesAsText("isSuccess") + " " + r.json().findValuesAsText("faildesc") + " "
                + r.json().findValuesAsText("sistatus"));
        assertEquals("enabled", siStatus("/status"));
        assertEquals(200, status("POST", SI + "/si-up/action", "disable"));
        assertEquals("disabled", siStatus("/si-up/status"));
        // A device whose datapath is not connected cannot be disabled, and an unsupported device
        // cannot be enabled.
        assertEquals(400, status("POST", SI + "/si-down/action", "disable"));
        assertEquals(400, status("POST", SI + "/si-none/action", "enable"));
        // refused while inspection is off
        assertEquals(200, status("POST", "/system/action", "{'dnsInspection':false}"));
        // The finally block turns inspection back on even if an assertion fails, so later tests do
        // not run with it off.
        try {
            assertEquals(400, status("POST", SI + "/si-up/action", "enable"));
            assertEquals(400, status("POST", SI + "/action", "disable"));
        } finally {
            status("POST", "/system/action", "{'dnsInspection':true}");
        }
    }

    @Test
    public void tunnelNicMustBeAnInterfaceOfThisMachine() throws Exception {
        assertEquals(400, status("PUT", String.format(NIC, "default", "default", "default"), null));
        status("POST", SI + "/action", "enable");
        // Refused cases: an address with three octets, an address and MAC held by no interface,
        // and a request without macAddress.
        assertEquals(400, status("PUT", String.format(NIC, "x", "10.1.1", "00:11:22:33:44:55"), null));
        assertEquals(400, status("PUT", String.format(NIC, "x", "10.9.9.9", "0e:00:00:00:00:01"), null));
        assertEquals(400, status("PUT", "/system/nic?name=x&ipAddress=10.9.9.9", null));

        // Keeps the last listed interface that has at least one address. If there is none,
        // assumeTrue skips the test instead of failing it.
        JsonNode nic = null;
        for (JsonNode n : get("/system/nics").get("interfaces")) {
            if (n.get("ipAddrs").size() > 0) nic = n;
        }
        assumeTrue("no interface with an IPv4 address and a MAC", nic != null);
        String name = nic.get("name").asText();
        String ip = nic.get("ipAddrs").get(0).get("nicIp").asText();
        String mac = nic.get("nicMac").asText().toLowerCase();
        // its MAC with an address it does not hold
        assertEquals(400, status("PUT", String.format(NIC, name, "10.254.254.254", mac), null));

        // Setting a real interface answers per-device results: success for si-up and failure for
        // the unconnected si-down.
        Host.Reply r = Host.call("PUT", String.format(NIC, name, ip, mac), null);
        assertEquals(r.body, "[Success, Failure]", r.json().findValuesAsText("isSuccess").toString());
        // The stored NIC is compared as exact JSON, so the field order name, nicIp, nicMac is part
        // of the check.
        assertEquals("{\"name\":\"" + name + "\",\"nicIp\":\"" + ip + "\",\"nicMac\":\"" + mac
                + "\"}", get(SI + "/nic").toString());
        // Returning to defaults leaves the next test with the default NIC.
        assertEquals(200, status("PUT", String.format(NIC, "default", "default", "default"), null));
        assertEquals("default", get(SI + "/nic").get("nicIp").asText());
    }
}
