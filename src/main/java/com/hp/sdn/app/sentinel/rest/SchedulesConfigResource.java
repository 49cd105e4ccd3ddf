/*
 * Serves the schedule REST endpoints under /schedules: list, create, update, fetch by id and
 * delete. Each handler looks up ScheduleConfigService through get() on every request and converts
 * between JSON and ScheduleInfo with the inherited codec. Create and update query findByName and
 * then findSchedule before writing, so names and configurations stay unique across schedules.
 * Delete first asks the policy catalog whether any policy refers to the schedule and refuses if
 * so. Audit entries are written only after the service call has returned.
 */
package com.hp.sdn.app.sentinel.rest;

import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.policy.PolicyArtifact;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.json.JsonCodec;

import java.net.URI;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource representing Schedule Configuration Information.
 */

@Path("/schedules")
public class SchedulesConfigResource extends AppResource {
    private static final Logger LOG =
            LoggerFactory.getLogger(SchedulesConfigResource.class);

    /**
     * Failure message for the INVALID CompletionException thrown when a delete finds policies
     * still using the schedule.
     */
    private static final String E_IN_USE = "Cannot delete Schedule. " +
                                           "Schedule is in use by policies ";

    /**
     * Joins the request's absolute path and the new id for the Location header, e.g.
     * ".../schedules" + "/" + "12".
     */
    private static final String SEP = "/";

    // Audit Msgs
    private static final String ADD_MSG =
            RES.getString("sched_create_msg");
    /**
     * Audit templates from the resource bundle; buildMsg fills them with the schedule's toString()
     * on create and update, and with the id on delete.
     */
    private static final String MOD_MSG =
            RES.getString("sched_update_msg");
    private static final String DEL_MSG =
            RES.getString("sched_remove_msg");

    public SchedulesConfigResource() {
        super(LOG);
    }

    @GET
    @Produces("application/json")
    public Response getSchedules() {

        LOG.debug("Method: GET");
        LOG.debug("URL: /schedules");

        ScheduleConfigService scs = scs();

        List<ScheduleInfo> scheduleList = scs.loadAll();
        JsonCodec<ScheduleInfo> cdc = codec(ScheduleInfo.class);

        String jsonStr = cdc.encodeList(scheduleList, false);
        return Response.ok(jsonStr).build();
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response createSchedule(String scheduleJson) {

        LOG.debug("Method: POST");
        LOG.debug("URL: /schedules");
        Check.hasText(scheduleJson);

        ScheduleConfigService scs = scs();
        JsonCodec<ScheduleInfo> cdc = codec(ScheduleInfo.class);
        
        // The decoded object is used both for the uniqueness queries and for the stored record.
        ScheduleInfo scheduleInfo = cdc.decode(scheduleJson);

        // schedule names must be unique
        if (scs.findByName(scheduleInfo.getName()) != null) {
            // The name check runs before the configuration check, so a request that clashes on
            // both reports the name clash.
            throw new IllegalArgumentException("Schedule with same name exists");
        }

        // No schedule created with exactly the same config 
        if (scs.findSchedule(scheduleInfo) != null) {
            throw new IllegalArgumentException(
                        "Schedule with same configuration exists");
        }

        // The Location URI below reads getId() after add, so it uses whatever id the object holds
        // once the add has run.
        scs.add(scheduleInfo);
        auditLog(AuditAction.created, buildMsg(ADD_MSG, scheduleInfo.toString()));
        URI loc = URI.create(uriInfo.getAbsolutePath() + SEP +
                             scheduleInfo.getId());
        // The body echoes the client's original JSON text rather than re-encoding the stored
        // schedule.
        return created(loc, scheduleJson).build();
    }

    @PUT
    @Path("/{scheduleId}")
    public Response updateSchedule(@PathParam("scheduleId") String scheduleId,
                                   String scheduleJson) {

        LOG.debug("Method: PUT");
        LOG.debug("URL: /schedules");

        Check.hasText(scheduleId);
        Check.hasText(scheduleJson);

        JsonCodec<ScheduleInfo> cdc = codec(ScheduleInfo.class);
        ScheduleInfo scheduleInfo = cdc.decode(scheduleJson);

        // The path id must match the id in the body, e.g. PUT /schedules/7 with "id":"8" is
        // rejected; a body without an id fails too, because equals(null) is false.
        if (! scheduleId.equals(scheduleInfo.getId())) {
            throw new IllegalArgumentException("ID PathParam is not same as " +
                                               "ID in JSON");
        }

        ScheduleConfigService scs = scs();
        // schedule names must be unique, so if the name exists, must be same
        // schedule as we are updating
        ScheduleInfo exSched = scs.findByName(scheduleInfo.getName());
        // A hit with the same id is the schedule being updated keeping its own name, so only a
        // different id is a conflict.
        if (exSched != null) {
            if (!exSched.getId().equals(scheduleInfo.getId())) {
                throw new IllegalArgumentException("Schedule with same name exists");
            }
        }
        // No other schedule with exactly the same config
        exSched = scs.findSchedule(scheduleInfo);
        // As with the name, matching the configuration of the schedule being updated is allowed;
        // only another schedule's identical configuration is rejected.
        if (exSched != null) {
            if (! exSched.getId().equals(scheduleInfo.getId())) {
                    throw new IllegalArgumentException("Schedule with same configuration exists");
            }
        }
        
        scs.update(scheduleInfo);
        auditLog(AuditAction.updated, buildMsg(MOD_MSG, scheduleInfo.toString()));
        return accepted().build();
    }

    @GET
    @Path("/{scheduleId}")
    @Produces("application/json")
    public Response getSchedule(@PathParam("scheduleId") String scheduleId) {

        LOG.debug("Method: GET");
        LOG.debug("URL: /schedules/" + scheduleId);

        Check.hasText(scheduleId);

        ScheduleConfigService scs = scs();
        
        // The lookup result is passed straight to the encoder, and this method does no not-found
        // check of its own.
        ScheduleInfo schedule = scs.findById(scheduleId);
        JsonCodec<ScheduleInfo> cdc = codec(ScheduleInfo.class);

        String scheduleJson = cdc.encode(schedule, false);
        return Response.ok(scheduleJson).build();
    }

    @DELETE
    @Path("/{scheduleId}")
    public Response deleteSchedules(@PathParam("scheduleId") String scheduleId) {

        LOG.debug("Method: DELETE");
        LOG.debug("URL: /schedules/" + scheduleId);

        Check.hasText(scheduleId);

        PolicyCatalogService pc = polCatSvc();
        // Collects the policies that reference this id as a SCHEDULE artifact; an empty list means
        // the schedule is unused.
        List<String> usage = new DeleteValidator(pc).getArtifactUsage(scheduleId, PolicyArtifact.SCHEDULE);

        if (!usage.isEmpty()) {
            LOG.warn("Attempt to delete scheduleid {} failed. Schedule used by policies ", scheduleId);
            // Thrown before the schedule service is touched, so an in-use schedule is left
            // unchanged and no audit entry is written.
            throw new CompletionException(CompletionException.FailureReason.INVALID, E_IN_USE);
        }

        ScheduleConfigService scs = scs();
        scs.delete(scheduleId);

        auditLog(AuditAction.deleted, buildMsg(DEL_MSG, scheduleId));
        return deleted().build();
    }

    /** @return schedule config service */
    private ScheduleConfigService scs() {
        // Resolved through get() on each call rather than held in a field.
        return get(ScheduleConfigService.class);
    }

    /** @return the policy catalog service */
    private PolicyCatalogService polCatSvc() {
        return get(PolicyCatalogService.class);
    }

}
