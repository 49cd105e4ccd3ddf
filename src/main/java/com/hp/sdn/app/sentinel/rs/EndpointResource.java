package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.bl.api.config.ReportService;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.sun.jersey.api.NotFoundException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.sf.jasperreports.engine.JRException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(value = "/system/endpoint")
public class EndpointResource extends AppResource {
    private static final Logger LOG = LoggerFactory.getLogger(EndpointResource.class);
    

    static final String ENDPOINTS = "endpoints";
    static final String TOTAL_COUNT = "totalCount";
    static final String LINKS = "links";

	static final String IP_ADDRESS = "ipAddress";
	static final String MAC_ADDRESS = "macAddress";
	static final String TIMESTAMP = "timestamp";
	static final String ACTION_TAKEN = "actionTaken";
	
	// HATEOAS Link Build related constants
    static final String linkPlaceholder = "/sdn/networkprotector/v1.1/system/endpoint?status=disabled&startIndex=%d&maxReturn=%d";

	/**
	 * The constructor sets this to UTC, so the literal 'Z' suffix is accurate; output stops at
	 * minutes and drops seconds.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);

    private static final String ENABLE_EP_MSG = RES.getString("enable_endpoint");
    private static final String ENABLE_ALL_EP_MSG = RES.getString("enable_all_endpoint");

    
	public EndpointResource() {
	        super(LOG);
	        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	    
    /**
     * This method gets all the endpoints blocked and the action taken on them.
     * 
     * @param status
     *            must be "disabled"
     * @param startIndex
     *            index of the first endpoint to return
     * @param maxReturn
     *            maximum number of endpoints to return
     * @return A REST response which contains an Array of the endpoints, the
     *         total count and the pagination links. An Endpoint is represented
     *         as a JSON object with ipAddress, macAddress, actionTaken and
     *         timestamp
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDisabledEndpoints(@QueryParam(value = "status")
    String status, @DefaultValue(value = "0")
    @QueryParam(value = "startIndex")
    int startIndex, @DefaultValue(value = "10000")
    @QueryParam(value = "maxReturn")
    int maxReturn) {
        log.debug("Method: GET");
		// SLF4J takes more than two placeholder arguments as an Object array.
		log.debug("URL: /system/endpoint?status={}&startIndex={}&maxReturn={}",new Object[]{status,startIndex,maxReturn});
        // The status parameter is mandatory and only the exact value "disabled" is accepted.
        if (status == null)
            throw new IllegalArgumentException("Missing status parameter");
        else if (!status.equals("disabled"))
            throw new IllegalArgumentException("Parameter status is invalid");

        return getDisabledEndPointsFromCache(startIndex, maxReturn);
    }
    
	private Response getDisabledEndPointsFromCache(int startIndex, int maxReturn) {
		EndPointService endpointManager = get(EndPointService.class);
		List<DisabledEndpointInfo> endpoints = endpointManager.getDisabledEndpoints();
		// The orginal size of the endpoints before pagination
		int originalSize = endpoints.size();

		// If the amount of endpoints is greater than the maxReturn, or a start index is given, then we need to page
		if(endpoints.size() > maxReturn || startIndex > 0) {
			int endIndex = startIndex + maxReturn;
			
			// A start at or past the end gives an empty page, while totalCount still reports the
			// full size.
			if(startIndex >= endpoints.size()) {
				endpoints = new ArrayList<DisabledEndpointInfo>();
			} else {
				// If we have the case that we still want to return items but,
				// the max we want is past the endpoints limit
				if(endIndex > endpoints.size()) {
					// Clamp the end to the list size: 25 endpoints with startIndex 20 and
					// maxReturn 10 give endIndex 30, cut to 25, so 5 are returned.
					endIndex = endpoints.size();
				}
				// subList returns a view backed by the service's list, not a copy.
				endpoints = endpoints.subList(startIndex, endIndex);
			}
		}
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode responseJson = mapper.createObjectNode();
		ArrayNode endpointsJson = mapper.createArrayNode();
		for(DisabledEndpointInfo endpoint:endpoints) {
			endpointsJson.add(serializeEndpoint(mapper, endpoint));
		}
		responseJson.put(ENDPOINTS, endpointsJson);
		// totalCount is the size before paging, so clients can work out further pages from it.
		responseJson.put(TOTAL_COUNT, originalSize);
		responseJson.put(LINKS, ResourceUtils.serializeLinks(mapper, originalSize, startIndex, maxReturn, linkPlaceholder));
		
		return Response.ok(responseJson.toString()).build();
	}

    /**
     * This method generates a detailed report with all the blocked users.
     * 
     * @return A REST response which contains the report file
     */
	@GET
	@Path(value = "/report")
	@Produces(value = { "Application/pdf" })
	public Response getDisableEndpointReport() {
		try {
			ReportService report = get(ReportService.class);
			UniformPair<String, File> reportInfo = report
					.getQuarantinedUsersReport();
			// The report file is sent as the response entity under a fixed download name; a
			// JRException is logged and answered with a 500.
			Response.ResponseBuilder response = Response.ok(reportInfo
					.getSecond());
			response.header("Content-Disposition",
					"attachment; filename="
							+ "quarantine-blocked-users-report.pdf");
			return response.build();
		} catch (JRException e) {
			log.error("Error generating report: {}", e.getMessage());
			return Response.serverError().build();
		}
	}

    /**
     * Re-enables the given blocked endpoint, or all blocked endpoints when
     * neither address is given.
     * 
     * @param ipAddress
     *            IP address of the endpoint
     * @param macAddress
     *            Mac address of the endpoint
     */
    @DELETE
    public Response enableEndpoint(@QueryParam(value = "ipAddress")
    String ipAddress, @QueryParam(value = "macAddress")
    String macAddress) {
        log.debug("Method: DELETE");
        log.debug("URL: /system/endpoint?ipAddress={}&macAddress={}",ipAddress,macAddress);
        EndPointService endpointManager = get(EndPointService.class);
        
        CustomBadRequestBuilder badRequest = null;
        Response.ResponseBuilder responseBuilder = null;
        try {
            // If one of the parameters is given, while the other isn't, then we have an error
            if(ipAddress == null && macAddress != null) {
                throw new IllegalArgumentException("Missing ipAddress parameter");
            } else if(macAddress == null && ipAddress != null) {
                throw new IllegalArgumentException("Missing macAddress parameter");
            } else if( (macAddress != null && macAddress.length() >= 1) ||
                       (ipAddress != null && ipAddress.length() >= 1) ){
                IpAddress ipAddr = IpAddress.valueOf(ipAddress);
                MacAddress macAddr = MacAddress.valueOf(macAddress);
                endpointManager.enableEndPoint(ipAddr, macAddr);
                auditLog(AuditAction.deleted, buildMsg(ENABLE_EP_MSG,ipAddress,macAddress));
            } else {
                //Neither address given, so we enable all the endpoints
                endpointManager.enableBlockedEndpoints();
                auditLog(AuditAction.deleted, buildMsg(ENABLE_ALL_EP_MSG));
            }
            responseBuilder = Response.status(Response.Status.NO_CONTENT);
        } catch (IllegalArgumentException e) {
            badRequest = new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_PARAM, e.getLocalizedMessage());
        } catch (NotFoundException e) {
            responseBuilder = Response.status(Response.Status.NOT_FOUND);
        }
        
        if(badRequest != null)
            throw badRequest.build();
        else if(responseBuilder!=null)
            return responseBuilder.build();
        else return Response.serverError().build();
    }
    
	private ObjectNode serializeEndpoint(ObjectMapper mapper, DisabledEndpointInfo endpoint) {
		ObjectNode endpointJson = mapper.createObjectNode();
		endpointJson.put(IP_ADDRESS, endpoint.getIp().toShortString());
		endpointJson.put(MAC_ADDRESS, endpoint.getMac().toString());
		endpointJson.put(ACTION_TAKEN, endpoint.getAction().actionString());
		
		// Milliseconds since the epoch, formatted in UTC to the minute.
		long timestamp = endpoint.getDisabledTime();
		endpointJson.put(TIMESTAMP, dateFormatter.format(new Date(timestamp)));
		
		return endpointJson;
	}
}
