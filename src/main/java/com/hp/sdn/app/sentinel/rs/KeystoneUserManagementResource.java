package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.api.auth.Authentication;
import com.hp.api.rsdoc.RsDocIgnore;
import com.hp.sdn.app.sentinel.api.user.UserManagementService;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingJsonArgumentException;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
public class KeystoneUserManagementResource extends AppResource
{
    private static final Logger LOG =
            LoggerFactory.getLogger(KeystoneUserManagementResource.class);

    private static final String KEYSTONE_USER_CREATED_MSG =
            RES.getString("keystone_user_created");

    private static final String KEYSTONE_USER_UPDATED_MSG =
            RES.getString("keystone_user_updated");

    private static final String KEYSTONE_USER_DELETED_MSG =
            RES.getString("keystone_user_deleted");


    private static final String SEP = "/";
    static final String ID = "id";
    static final String AUTH_KEY = "password";
    static final String EMAIL = "email";
    static final String ACCOUNT_TYPE = "accountType";
    static final String USERNAME = "username";

    @Context
    HttpServletRequest req;

    UserManagementService userManager;

    public KeystoneUserManagementResource()
    {
        super(LOG);
    }

    @GET
    @Produces("application/json")
    public Response getUserList()
    {
        userManager = get(UserManagementService.class);
        LOG.debug("Method: GET User list.");
        String userList;
        try
        {
            userList = userManager.listUsers();
        }
        catch (Exception e)
        {
            return Response.serverError().build();
        }
        return Response.ok("{\"users\": " + userList + "}").build();
    }

    /**
     * Retrieve user information for a specific user ID.
     *
     * @param userId - the user ID.
     *
     * @return
     *     A response object containing the following HTTP status code
     *     according to the following conditions:
     *     200 OK          - successfully retrieved user information.
     *     404 Not Found   - the specified user ID is not found.
     *     500 Server Error - failed to connect to the Keystone server.
     */
    @GET
    @Path("/{userId}")
    @Produces("application/json")
    @RsDocIgnore
    public Response getUserInfo(@PathParam("userId") String userId)
    {
        LOG.debug("Method: GET");
        LOG.debug("URL: /user/{}", userId);
        userManager = get(UserManagementService.class);
        // TODO: validate.
        try
        {
            String userJson = userManager.getUser(userId);
            if (userJson == null)
            {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            else
            {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode user = parse(mapper, userJson, "user info from keystone");
                return Response.ok(user.get("user").toString()).build();
            }
        }
        catch (ClientProtocolException e)
        {
            LOG.error(e.getMessage());
        }
        catch (IOException e)
        {
            LOG.error(e.getMessage());
        }
        return Response.serverError().build();
    }

    /**
     * Creates the specified user.
     *
     *
     *     Sample input:
     *      "name" : "user03",
     *      "password" : "passwd",
     *      "username" : "user03@example.com",
     *      "accountType" : "user"
     *
     *
     * @param userInfo - A JSON object that describes the user to be created
     *
     * @return
     *     A response object containing the following HTTP status code
     *     according to the following conditions:
     *         201 Created - successfully created the specified user. Response
     *                       fields include a "Location" header showing the URI
     *                       to the new user.
     *         400 Bad Request - Invalid or missing JSON input.
     *         500 Server Error - failed to connect to the Keystone server.
     */

    @POST
    public Response createUser(String userInfo)
    {
        LOG.debug("Method: POST Create user.");
        CustomBadRequestBuilder badRequest = null;
        userManager = get(UserManagementService.class);
        Response resp = null;
        String regex = "(.*\"password\"\\s*:\\s*)(\"(?:[^\"\\\\]|\\\\.)*\")(.*)";
        String clean_data = userInfo.replaceAll(regex, "$1\"...\"$3");
        LOG.debug("User Info: " + clean_data);
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode userInfoJson = parse(mapper, userInfo, "user info");

            // validate the fields.
            String[] topLevelFields =
                    {"name", AUTH_KEY, USERNAME, ACCOUNT_TYPE};
            Class<?>[] topLevelFieldsClass =
                    {String.class, String.class, String.class, String.class};
            ResourceUtils.validateFields(topLevelFields, userInfoJson);
            ResourceUtils.validateFormat(topLevelFields, topLevelFieldsClass, userInfoJson);

            // replace sentinelUsername with name to send in to keystone, keeping validation as is.
            String userInfoReplace = keyExchange(userInfo, USERNAME, "name");
            JsonNode userInfoReplaceJson = parse(mapper, userInfoReplace, "userInfo for keystone");

            // store role info value into roleValue to send to user Management service
            JsonNode accountTypeNode =  userInfoReplaceJson.path(ACCOUNT_TYPE);
            String roleValue = accountTypeNode.toString();
            LOG.debug("roleValue: {}", roleValue);
            LOG.debug("User Info: {}", userInfoReplaceJson.toString().replaceAll(regex, "$1\"...\"$3"));
            // first set email to the username, and then remove accountType info
            ((ObjectNode)userInfoReplaceJson).put(EMAIL, userInfoJson.get(USERNAME));
            JsonNode roleRemoved = ((ObjectNode)userInfoReplaceJson).remove(ACCOUNT_TYPE);
            LOG.debug("Arguments to add User: {}", roleRemoved.toString());

            //validate password
            JsonNode passwordNode = userInfoJson.get(AUTH_KEY);
            String passwordString = passwordNode.textValue();
            if (passwordString.length() < 8)
                throw new IllegalArgumentException(
                    "Parameter password is invalid: passwords must be at least 8 characters long");

            //send it to business logic
            String newUserId = userManager.addUser(userInfoReplaceJson.toString(), roleValue);
            URI loc = URI.create(uriInfo.getAbsolutePath() + SEP + newUserId);
            resp = created(loc, clean_data).build();
        }
        catch (MissingJsonArgumentException e)
        {
          badRequest =
               new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.MISSING_PARAM,
                                           e.getLocalizedMessage());
        }
        catch (InvalidFormatException e)
        {
            badRequest =
                    new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_FORMAT,
                                                e.getLocalizedMessage());
        }
        catch (IllegalArgumentException e)
        {
            LOG.error(e.getMessage());
            badRequest =
                new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_PARAM,
                                            e.getLocalizedMessage());
        }
        catch (RuntimeException e)
        {
            LOG.error("Runtime Exception, " + e.getMessage());
            return Response.serverError().build();
        }
        catch (Exception e)
        {
            LOG.error("Exception, " + e.getMessage());
            return Response.serverError().build();
        }

        if(badRequest != null)
            throw badRequest.build();
        auditLog(AuditAction.updated, buildMsg(KEYSTONE_USER_CREATED_MSG, clean_data));

        return resp;
    }

    /**
     * Delete user from Keystone.
     *
     * @param userId - the user ID.
     *
     * @return
     *     A response object containing the following HTTP status code
     *     according to the following conditions:
     *     204 No Content    - successfully removed user.
     *     500 Server Error  - failed to connect to the Keystone server.
     */
    @DELETE
    @Path("/{userId}")
    public Response deleteUser(@PathParam("userId") String userId)
    {
        LOG.debug("Method: DELETE");
        LOG.debug("user ID: " + userId);
        StringBuilder auditMsg = new StringBuilder();
        auditMsg.append("request to delete user with user id. ").append(userId);

        userManager = get(UserManagementService.class);
        // TODO: validate.
        try
        {
            if(userId.length() < 1)
                throw new IllegalArgumentException("Parameter userId is missing.");

            userManager.deleteUser(userId);
        }
        catch (Exception e)
        {
            LOG.error(e.getMessage());
            auditMsg.append(" failed: server error");
            return Response.serverError().build();
        }
        auditLog(AuditAction.deleted, buildMsg(KEYSTONE_USER_DELETED_MSG, userId));

        return deleted().build();
    }

    Response updateUser(HttpServletRequest request, String userId, String userInfo)
    {
        CustomBadRequestBuilder badRequest = null;
        String userInfoReplace = userInfo;
        userManager = get(UserManagementService.class);
        Authentication auth = (Authentication) request.getAttribute("X-AUTH-RECORD");

        String regex = "(.*\"password\"\\s*:\\s*)(\"(?:[^\"\\\\]|\\\\.)*\")(.*)";
        String clean_data = userInfo.replaceAll(regex, "$1\"...\"$3");
        String[] reqFields = {"name"};
        Class<?>[] reqFieldsClass = {String.class};
        String[] optFields = {ID, AUTH_KEY};
        Class<?>[] optFieldsClass = {String.class, String.class};
        JsonNode userInfoJson = null;

        try
        {
            ObjectMapper mapper = new ObjectMapper();
            userInfoJson = mapper.readTree(userInfo);
        }
        catch (Exception e)
        {
            LOG.error("Exception ", e);
            throw new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_FORMAT, e.getLocalizedMessage()).build();
        }

        // when updating another user than the authenticated one, accountType is required as well
        if(!userId.equals(auth.userId())) {
            reqFields = Arrays.copyOf(reqFields, reqFields.length+1);
            reqFields[reqFields.length-1] = ACCOUNT_TYPE;
            reqFieldsClass = Arrays.copyOf(reqFieldsClass, reqFieldsClass.length+1);
            reqFieldsClass[reqFields.length-1] = String.class;
        }

        try
        {
            //TODO: check logic for only one username?
            ResourceUtils.validateFields(reqFields, optFields, userInfoJson);
            ResourceUtils.validateFormat(reqFields, reqFieldsClass, optFields, optFieldsClass,
                                         userInfoJson);
           if (userInfo.contains(ACCOUNT_TYPE))
                userInfoReplace = userInfo.replaceFirst(ACCOUNT_TYPE, "role");

            if ((userInfoReplace.contains(USERNAME)) || userInfoReplace.contains("name"))
                userInfoReplace = keyExchange(userInfoReplace, USERNAME, "name");

            LOG.debug("sending to bl: {}", userInfoReplace.replaceAll(regex, "$1\"...\"$3"));
            userManager.patchUser(userId, userInfoReplace);

        }
        catch (IllegalArgumentException e)
        {
            if(!String.valueOf(e.getMessage()).contains("Parameter"))
            {
                LOG.error(e.getMessage());
                return Response.serverError().build();
            }
            else
                badRequest = new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_PARAM, e.getLocalizedMessage());
        }
        catch (MissingJsonArgumentException e)
        {
           badRequest = new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.MISSING_PARAM, e.getLocalizedMessage());
        }
        catch (InvalidFormatException e)
        {
            badRequest = new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_FORMAT, e.getLocalizedMessage());
        }
        catch (Exception e)
        {
            LOG.error("Failed to update user: {}", e.getMessage());
            return Response.serverError().build();
        }

        if(badRequest != null)
            throw badRequest.build();

        auditLog(AuditAction.updated, buildMsg(KEYSTONE_USER_UPDATED_MSG, userId, clean_data));
        return accepted().build();
    }

    /**
     * Updated specified user account.
     *
     * @param userId   - the user ID.
     * @param userInfo - the JSON object that describes the fields to update.
     *      {
     *      "name" : "user12",
     *      "password" : "passwdnew"
     *      }
     *
     * @return
     *     A response object containing the following HTTP status code
     *     according to the following conditions:
     *         202 Accepted - the update request was accepted.
     *         400 Bad Request - invalid or missing JSON input.
     */
    @PUT
    @Path("/{userId}")
    public Response patchUser(@PathParam("userId") String userId, String userInfo)
    {
        LOG.debug("Method: PUT");
        LOG.debug("user ID: " + userId);

        userManager = get(UserManagementService.class);
        return updateUser(req, userId, userInfo);
    }

    /*
    *Helper function to swap two keys (quoted names followed by a colon) in a json string

      @param full - json to manipulate
             key1 - first key to replace
             key2 - second key to replace
     */
    private String keyExchange(String full, String key1, String key2)
    {
        String exchanged = full.replaceAll("\"" + key1 + "\"(\\s*:)", "\"temp1\"$1");
        exchanged = exchanged.replaceAll("\"" + key2 + "\"(\\s*:)", "\"" + key1 + "\"$1");
        exchanged = exchanged.replaceAll("\"temp1\"(\\s*:)", "\"" + key2 + "\"$1");
        return exchanged;
    }

}
