/*
 * Lists, creates, updates and deletes HolidayInfo records under /holidays through
 * HolidaysConfigService, encoding and decoding JSON with a JsonCodec. Create and update both
 * require the holiday name to match HNAME_PAT, and update also requires the path id to equal the
 * body id. Each change calls the service first, then builds the response, then writes an audit
 * entry.
 */
package com.hp.sdn.app.sentinel.rest;

import com.hp.sdn.app.sentinel.bl.api.config.HolidaysConfigService;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.json.JsonCodec;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/holidays")
public class HolidaysConfigResource extends AppResource {

    private static final Logger LOG = LoggerFactory.getLogger(HolidaysConfigResource.class);

    private static final String SEP = "/";

    /**
     * Allows 3 to 64 letters, digits or hyphens. For example, "new-year" passes, while "ab" (too
     * short) and "New Year" (space) fail.
     */
    private static final Pattern HNAME_PAT = Pattern.compile("^([a-zA-Z0-9\\-]){3,64}$");
    private static final String HOLIDAY_CREATE_MSG = RES.getString("holiday_create_msg");
    private static final String HOLIDAY_REMOVE_MSG = RES.getString("holiday_remove_msg");
    private static final String HOLIDAY_UPDATE_MSG = RES.getString("holiday_update_msg");

    public HolidaysConfigResource() {
        super(LOG);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHolidays() {
        HolidaysConfigService svc = cfgsvc();
        List<HolidayInfo> lst = svc.loadAll();
        JsonCodec<HolidayInfo> cdc = codec(HolidayInfo.class);
        String jsonstr = cdc.encodeList(lst, false);
        return Response.ok(jsonstr).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addHoliday(String holiday) {
        LOG.debug("Method: POST");
        LOG.debug("URL: /holidays");

        Check.hasText(holiday);
        HolidaysConfigService svc = cfgsvc();
        JsonCodec<HolidayInfo> cdc = codec(HolidayInfo.class);
        HolidayInfo hol = cdc.decode(holiday);
        String name = hol.getName();
        Matcher m = HNAME_PAT.matcher(name);
        if (!(m.matches())) {
            throw new IllegalArgumentException("Invalid Holiday Name");
        }
        // The id is read from the decoded request, so the Location URI uses the client-supplied
        // id.
        String holId = hol.getId();
        svc.add(hol);
        URI loc = URI.create(uriInfo.getAbsolutePath() + SEP + holId);
        // The reply body is the original request text, not a re-encoding of the stored holiday.
        Response resp = created(loc, holiday).build();
        auditLog(AuditAction.created, buildMsg(HOLIDAY_CREATE_MSG, hol.toString()));
        return resp;
    }

    @PUT
    @Path("/{holidayId}")
    public Response updateHoliday(@PathParam("holidayId") String holidayId, String holiday) {
        LOG.debug("Method: PUT");
        LOG.debug("URL: /holidays/{}", holidayId);

        Check.hasText(holidayId);
        Check.hasText(holiday);
        HolidaysConfigService svc = cfgsvc();
        JsonCodec<HolidayInfo> cdc = codec(HolidayInfo.class);
        HolidayInfo hol = cdc.decode(holiday);
        String name = hol.getName();
        // The id check comes before the name check, so a mismatched id is reported even when the
        // name is also invalid.
        if (!(holidayId.equals(hol.getId()))) {
            throw new IllegalArgumentException("ID PathParam is not same as ID in JSON");
        }
        Matcher m = HNAME_PAT.matcher(name);
        if (!(m.matches())) {
            throw new IllegalArgumentException("Invalid Holiday Name");
        }
        svc.update(hol);
        Response resp = accepted().build();
        auditLog(AuditAction.updated, buildMsg(HOLIDAY_UPDATE_MSG, hol.toString()));
        return resp;
    }

    @DELETE
    @Path("/{holidayId}")
    public Response deleteHoliday(@PathParam("holidayId") String holidayId) {
        Check.hasText(holidayId);
        HolidaysConfigService svc = cfgsvc();
        // The response is built only after the service call returns, so an exception from delete
        // skips both the response and the audit entry.
        svc.delete(holidayId);
        Response resp = deleted().build();
        auditLog(AuditAction.deleted, buildMsg(HOLIDAY_REMOVE_MSG, holidayId));
        return resp;
    }

    /**
     * Looked up on each call through AppResource.get.
     */
    private HolidaysConfigService cfgsvc() {
        return get(HolidaysConfigService.class);
    }

}
