/*
 * Exposes the SMTP account held by NotificationConfig over REST under /emailconfig, along with its
 * list of recipient addresses and a test-send action. Each change follows the same order: read the
 * account from the config, change it in memory, and write it back with setEmailConfig. Only when
 * that write returns true does the method build the response and write an audit entry. A false
 * return gives 500 with no audit entry. Recipient create and update parse the body with Jackson
 * and check required fields in validateJson before they touch the account.
 */
package com.hp.sdn.app.sentinel.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.model.SmtpAccount;
import com.hp.sdn.app.sentinel.model.ToAddress;
import com.hp.sdn.app.sentinel.notif.NotificationConfig;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.json.JsonCodec;

import java.net.URI;
import java.util.Date;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/emailconfig")
public class EmailConfigResource extends AppResource {

    /**
     * Passed to the AppResource constructor and used for the debug lines in sendNotification.
     */
    private static final Logger log = LoggerFactory.getLogger(EmailConfigResource.class);

    /**
     * JSON field names, used both to read recipient bodies and to build the reply for a created
     * recipient.
     */
    private final String ADDRESS = "address";
    private final String ID = "id";
    private final String ACTIVE = "active";

    /**
     * Joins the request's absolute path to a new recipient's id to form the Location URI.
     */
    private final String SEP = "/";

    /**
     * Message templates from the inherited RES bundle; buildMsg fills them with the values passed
     * in for each audit entry.
     */
    private static final String ADD_MSG = RES.getString("email_recipient_add_msg");
    private static final String MOD_MSG = RES.getString("email_recipient_update_msg");
    private static final String DEL_MSG = RES.getString("email_recipient_delete_msg");
    private static final String MOD_CONFIG_MSG = RES.getString("email_config_update_msg");

    public EmailConfigResource() {
        super(log);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEmailConfig() {

        NotificationConfig cfg = getConfig();
        JsonCodec<SmtpAccount> codec = codec(SmtpAccount.class);
        SmtpAccount account = cfg.getEmailConfig();

        // The whole account is re-encoded through the same codec that setEmailConfig uses to
        // decode, so GET and PUT share one JSON shape.
        return Response.ok(codec.encode(account).toString()).build();
    }

    @PUT
    public Response setEmailConfig(String config) {
        Check.hasText(config);
        JsonCodec<SmtpAccount> codec = codec(SmtpAccount.class);
        // The decoded account replaces the stored configuration as a whole, recipient list
        // included, rather than being merged into it.
        SmtpAccount account = codec.decode(config);
        NotificationConfig cfg = getConfig();
        if (cfg.setEmailConfig(account)) {
            Response response = accepted().build();
            // The audit text comes from re-encoding the decoded account, not from the raw request
            // body.
            auditLog(AuditAction.updated, buildMsg(MOD_CONFIG_MSG, codec.encode(account).toString()));
            return response;
        } else {
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @DELETE
    @Path("/address/{emailAddressId}")
    public Response deleteNotification(@PathParam("emailAddressId") String emailAddressId) {
        Check.hasText(emailAddressId);
        NotificationConfig cfg = getConfig();
        SmtpAccount account = cfg.getEmailConfig();
        // The account is changed in memory and only takes effect once setEmailConfig below stores
        // it.
        account.removeAddress(emailAddressId);
        if (!cfg.setEmailConfig(account)) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }

        Response response = deleted().build();
        // The audit entry records the id from the path as it was requested.
        auditLog(AuditAction.deleted, buildMsg(DEL_MSG, emailAddressId));
        return response;
    }

    @POST
    @Path("/address")
    public Response createNewEmail(String email) {
        Check.hasText(email);

        // Kept after parsing so the same mapper can build the reply node further down.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode configJson = parse(mapper, email, "email");

        // In "create" mode only address is required, so id and active may be left out of the body.
        validateJson(configJson, "create");

        NotificationConfig cfg = getConfig();
        SmtpAccount account = cfg.getEmailConfig();

        // A missing id becomes an empty string. The reply and Location use newAddress.getId()
        // rather than this raw value.
        final String id = configJson.has(ID) ? configJson.get(ID).asText() : "";
        final String address = configJson.get(ADDRESS).asText();
        // path() yields a missing node for an absent field, and asBoolean() on it gives false, so
        // a new recipient without "active" is stored as inactive.
        final Boolean active = configJson.path(ACTIVE).asBoolean();
        ToAddress newAddress = new ToAddress(id, address, active);

        for (ToAddress addr : account.getToAddressList()) {
            if (addr.getAddress().equals(newAddress.getAddress())) {
                throw new CompletionException(CompletionException.FailureReason.INVALID,
                        "Duplicate Email ID");
            }
        }

        account.addToAddress(newAddress);
        if (!cfg.setEmailConfig(account)) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }

        // For example, a POST to .../emailconfig/address that stores id 7 gets Location
        // .../emailconfig/address/7.
        URI loc = URI.create(uriInfo.getAbsolutePath() + SEP + newAddress.getId());
        // The reply echoes the stored recipient's id, address and active flag so the caller learns
        // the id that was used.
        ObjectNode node = mapper.createObjectNode();
        node.put(ID, newAddress.getId());
        node.put(ADDRESS, newAddress.getAddress());
        node.put(ACTIVE, newAddress.getActive());
        Response response = created(loc, node.toString()).build();
        auditLog(AuditAction.created, buildMsg(ADD_MSG, newAddress.toString()));
        return response;
    }

    @POST
    @Path("/{emailAddressId}")
    public Response sendNotification(@PathParam("emailAddressId") String emailAddressId) {

        NotificationService email = getEmailSvc();

        log.debug("Sending test message to {}", emailAddressId);
        // The path value is passed as the first argument to sendMail and is also quoted in the
        // body, which carries the current date. A false return leads to 500.
        if (!email.sendMail(emailAddressId, "Sample Product Notification Test",
                "Notification ID: " + emailAddressId + "\n" + "Sent on " + new Date().
                toString() + ".")) {
            log.debug("Cannot send test notification " + emailAddressId + ".");
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        log.debug("Sending test message to {} success", emailAddressId);
        return Response.ok().build();
    }

    @PUT
    @Path("/address/{emailAddressId}")
    public Response modifyEmail(@PathParam("emailAddressId") String emailAddressId, String email) {

        Check.hasText(email);
        ToAddress newAddress = null;
        NotificationConfig cfg = getConfig();
        SmtpAccount account = cfg.getEmailConfig();

        ObjectMapper mapper = new ObjectMapper();
        JsonNode configJson = parse(mapper, email, "email");

        // "update" mode also requires id and active in the body. The entry to change is chosen by
        // the path id alone.
        validateJson(configJson, "update");

        // Linear search by id; the first match is taken.
        for (ToAddress addr : account.getToAddressList()) {
            if (addr.getId().equals(emailAddressId)) {
                newAddress = addr;
                break;
            }
        }
        // An id with no matching recipient is reported as an INVALID CompletionException before
        // anything is changed.
        if (newAddress == null) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,
                    "notificationId not present in Reciepient email id list");
        }
        // The found object is taken out of the list, given the new address and active flag, and
        // added back. Its id stays the same.
        account.removeAddress(emailAddressId);
        newAddress.setAddress(configJson.get(ADDRESS).asText());
        newAddress.setActive(configJson.get(ACTIVE).asBoolean());

        account.addToAddress(newAddress);
        if (!cfg.setEmailConfig(account)) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        // The audit entry carries both the path id and the updated recipient's text.
        auditLog(AuditAction.updated, buildMsg(MOD_MSG, emailAddressId, newAddress.toString()));

        return Response.ok().build();
    }

    /**
     * Every request needs a non-null address. Only typeOfRequest "update" also needs id and
     * active, and any other value checks address alone. hasNonNull treats a field set to JSON null
     * as missing.
     */
    private void validateJson(JsonNode configJson, String typeOfRequest) {

        if (!configJson.hasNonNull(ADDRESS)) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,
                    "Required address value missing");
        }
        if (typeOfRequest.equals("update")) {
            if (!configJson.hasNonNull(ID)) {
                throw new CompletionException(CompletionException.FailureReason.INVALID,
                        "Required ID value missing");
            }
            if (!configJson.hasNonNull(ACTIVE)) {
                throw new CompletionException(CompletionException.FailureReason.INVALID,
                        "Required Active boolean value missing");
            }
        }
    }

    /**
     * Looked up on every call through AppResource.get rather than cached in a field.
     */
    private NotificationConfig getConfig() {
        return get(NotificationConfig.class);
    }

    private NotificationService getEmailSvc() {
        return get(NotificationService.class);
    }
}
