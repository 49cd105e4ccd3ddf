/*
 * Exposes support-log endpoints under "logs". The GET on the root asks LogService to collect logs
 * into a zip file and replies with JSON whose "pickup" member holds only that file's leaf name. A
 * client then passes that name to pickup/{ticket}, which streams the matching file from the temp
 * directory as a zip attachment. The entries endpoint turns each LogEntry from the same service
 * into a JSON row with a UTC timestamp. The only instance state is dateFormatter, set up once in
 * the constructor and used by encodeLogEntry.
 */
package com.hp.sdn.app.sentinel.rest;

import static com.hp.util.FilePathUtils.leafName;
import static com.hp.util.FilePathUtils.tmp;
import static com.hp.util.StringUtils.EOL;
import static com.hp.util.StringUtils.nullIsEmpty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.api.NotFoundException;
import com.hp.sdn.adm.log.LogService;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.log.LogEntry;
import com.hp.util.JSONUtils.Array;
import com.hp.util.JSONUtils.Item;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("logs")
public class SupportLogResource extends AppResource {
    private static final Logger LOG = 
            LoggerFactory.getLogger(SupportLogResource.class);
    
    public SupportLogResource() {
        super(LOG);
        // Field initializers run before this body, so dateFormatter already exists here; forcing
        // UTC makes the literal 'Z' in its pattern true for every formatted timestamp.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Second-precision ISO-style pattern; the fixed English locale keeps output independent of the
     * host's default locale.
     */
    final SimpleDateFormat dateFormatter = 
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);

    /**
     * GET logs
     *
     * @return Response A collection of log data files
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response collectTeamLogs() {
        //
        // Directly talk with the log service for this
        //
        LogService logService = get(LogService.class);
        try {
            // collect the logs into a zip file
            File zipFile = logService.collectTeamLogs();

            // return results
            return ok(response(zipFile)).build();

        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked with the cause attached, so no
            // partial pickup reply is sent.
            throw new RuntimeException("Unable to collect logs", e);
        }
    }

    @GET
    @Path("entries")
    @Produces(MediaType.APPLICATION_JSON)
    public Response entries() {
        //
        // Directly talk with the log service for this
        //
        LogService ls = get(LogService.class);
        
        // build JSON structure
        Item data = new Item();
        Array rows = new Array();
        
        // Rows keep the service's list order; an empty list yields an empty logEntries array.
        List<LogEntry> entries = ls.logEntries();
        for (LogEntry le : entries) {
            rows.add(encodeLogEntry(le));
        }
        
        //
        // Send results
        //
        data.add(LOG_ENTRIES, rows);
        return ok(data.inline().toString() + EOL).build();
    }

    /**
     * GET logs/pickup/{ticket}
     *    Downloads complete entry collection
     *
     * @param ticket the ticket (file name)
     * @return Response A file download of log data
     */
    @GET
    @Path("pickup/{ticket}")
    @Produces("application/zip")
    public Response pickup(@PathParam("ticket") String ticket) {

        //
        // check for existence; only plain file names inside the
        // temp directory may be picked up
        //
        File file = new File(tmp(), ticket);
        // getName returns only the last path element, so a ticket containing separators fails the
        // equality test: for "../x" the name is "x", not "../x", and NotFoundException follows;
        // directories and absent files fail isFile.
        if (!file.isFile() || !file.getName().equals(ticket)) {
            throw new NotFoundException(
                    "File denoted by ticket " + ticket + " not found");
        }

        //
        // prepare file download
        //
        return Response.ok(file)
                .header("Content-Disposition",
                        "attachment; filename=sdn-all-logs.zip")
                .build();
    }
    
    private Item encodeLogEntry(LogEntry le) {
        Item data = new Item();
        data.add(ID, String.valueOf(le.id()));
        // The timestamp is the only field not passed through nullIsEmpty; the numeric id is sent
        // as a string.
        data.add(TS, dateFormatter.format(le.ts()));
        data.add(LEVEL, nullIsEmpty(le.level()));
        data.add(THREAD, nullIsEmpty(le.thread()));
        data.add(LOGGER, nullIsEmpty(le.logger()));
        data.add(MSG, nullIsEmpty(le.msg()));
        return data;
    }

    private String response(File file) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode rn = mapper.createObjectNode();
        // Only the part after the last '/' is returned, which is the plain-name form that pickup
        // accepts.
        rn.put("pickup", leafName(file.getPath(), '/'));
        return rn.toString();
    }

    private static final String LOG_ENTRIES = "logEntries";
    private static final String ID = "id";
    private static final String TS = "ts";
    private static final String LEVEL = "level";
    private static final String THREAD = "thread";
    private static final String LOGGER = "logger";
    private static final String MSG = "msg";

}
