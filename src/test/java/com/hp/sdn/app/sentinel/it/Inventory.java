/*
 * Builds inventory JSON by string concatenation. dp makes a data path with its VLANs, device wraps
 * data paths in a device, and write joins the devices into inventory.json under Host.dataDir,
 * after calling Host.start. Every ' is turned into a quote at the end, so a ' inside a value
 * becomes a quote as well.
 */
package com.hp.sdn.app.sentinel.it;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;

/** Writes the network inventory the program reads (inventory.json in the data directory); ' stands for ". */
final class Inventory {

    static void write(String... devices) throws Exception {
        Host.start();
        Files.writeString(new File(Host.dataDir, "inventory.json").toPath(),
                ("{'devices':[" + String.join(",", devices) + "]}").replace('\'', '"'));
    }

    /**
     * more is spliced in as raw fields and must be empty or end with a comma, since the dataPaths
     * field follows directly.
     */
    static String device(String id, String ip, String more, String... dataPaths) {
        return "{'id':'" + id + "','ipAddress':'" + ip + "','macAddress':'00:11:22:33:44:55'," + more
                + "'dataPaths':[" + String.join(",", dataPaths) + "]}";
    }

    /**
     * For dp("1", "", 7, 9) the vlans array is [{'id':7,'name':'v7'},{'id':9,'name':'v9'}]; a
     * comma goes before every element except the first.
     */
    static String dp(String dpId, String more, int... vlans) {
        StringBuilder v = new StringBuilder();
        for (int vid : vlans) {
            v.append(v.length() > 0 ? "," : "").append("{'id':" + vid + ",'name':'v" + vid + "'}");
        }
        return "{'dpId':'" + dpId + "'," + more + "'vlans':[" + v + "]}";
    }

    /**
     * Only the body is quote-converted; a null body is passed through as no body.
     */
    static int status(String method, String path, String body) throws Exception {
        return Host.call(method, path, body == null ? null : body.replace('\'', '"')).status;
    }

    static JsonNode get(String path) throws Exception {
        return Host.call("GET", path, null).json();
    }
}
