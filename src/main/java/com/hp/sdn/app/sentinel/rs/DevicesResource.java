package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.api.rsdoc.RsDocIgnore;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.messages.SystemStatusChangeEvent;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedChannels;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingArgumentException;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingJsonArgumentException;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(value = "/devices")
public class DevicesResource extends AppResource {
    private static final Logger LOG = LoggerFactory.getLogger(DevicesResource.class);
    
	/**
	 * JSON field names shared by the device responses; package-visible for reuse within this
	 * package.
	 */
	static final String DEVICES = "devices";
	static final String ID = "id";
	static final String VLAN_ARRAY = "vlans";
	static final String IP_ADDRESS = "ipAddress";
	static final String MAC_ADDRESS = "macAddress";
	static final String MANUFACTURER = "manufacturer";
	static final String MODEL = "model";
	static final String FIRMWARE = "firmwareVersion";
	static final String SI_STATUS = "siStatus";
	static final String TUNNEL_STATUS = "tunnelStatus";
	static final String NETWORK_DEVICE_ID = "networkDeviceId";
	static final String AVAILABLE = "available";
	static final String CURRENT_MODE = "currentMode";
	static final String MAX_MODE = "maxMode";
	static final String SDN_PROTOCOL = "sdnProtocol";
	static final String CONNECTED = "connected";
	static final String CONNECTION_RELIABLE = "connectionReliable";
	static final String SNMP_ACCESS = "snmpAccess";
	static final String ACTIVE = "active";
	static final String SCOPE = "scope";
	static final String UNKNOWN = "Unknown";
	
    private static final String DEVICECOUNT = "deviceCount";
    private static final String VLAN_MOD_MSG = RES.getString("vlansate_update_msg");
	private static final String DEVICE_MOD_MSG = RES.getString("devicesate_update_msg");
    
	/**
	 * Accepted values of the "scope" field in the VLAN action body; matching is exact and
	 * case-sensitive.
	 */
	enum Scope {
		SWITCH("switch"),
		VLAN("vlan");
		String scope;
		Scope(String scopeString) {
			this.scope = scopeString;
		}
		
		public static Scope fromString(String scopeString) {
			for(Scope s:Scope.values()) {
				if(scopeString.equals(s.scope)) {
					return s;
				}
			}
			// The message must contain "Parameter": updateVlanStatus treats only such
			// IllegalArgumentExceptions as an INVALID_PARAM bad request and answers any other with
			// a server error.
			throw new IllegalArgumentException("Parameter "+SCOPE+" is invalid");
			
		}
	}
	
	/**
	 * Modes as shown to clients; the mode field holds the text written into the JSON.
	 */
	enum Mode {
		INLINE_OF("inline openflow"),
		INLINE_SI("inline service insertion"),
		MIRROR("mirror"),
		DISABLED("disabled"),
		NOT_AVAILABLE("n/a");
		
		private String mode;
		
		Mode(String mode) {
			this.mode = mode;
		}
		/**
		 * Reports the strongest supported channel: service insertion beats OpenFlow, which beats
		 * mirror. An empty set gives "n/a", but a non-empty set holding none of the three falls
		 * back to inline OpenFlow.
		 */
		static Mode getMaxMode(Set<DataPathSupportedChannels> modes) {
			if(modes.isEmpty()) {
				return NOT_AVAILABLE;
			} else if(modes.contains(DataPathSupportedChannels.SERVICE_INSERTION))
				return INLINE_SI;
			else if(modes.contains(DataPathSupportedChannels.OPEN_FLOW))
				return INLINE_OF;
			else if(modes.contains(DataPathSupportedChannels.MIRROR))
				return MIRROR;
			
			return INLINE_OF;
		}
		
		/**
		 * DISABLED and NORMAL both report as "disabled"; any value not listed here reports "n/a".
		 */
		static Mode getCurrentMode(DataPathCurrentMode currentMode) {
			switch(currentMode) {
			case DISABLED:
			case NORMAL:
				return DISABLED;
			case AUDITING:
				return MIRROR;
			case INSPECTING_OF:
				return INLINE_OF;
			case INSPECTING_SI:
				return INLINE_SI;
			default:
				return NOT_AVAILABLE;
			}
		}
	}
	
	public DevicesResource() {
        super(LOG);
    }
	
	@GET
	public Response getDevices() {
		log.debug("Method: GET");
		log.debug("URL: /devices");
		DeviceManagement deviceManager = get(DeviceManagement.class);
		Set<DataPath> dataPaths = deviceManager.getDataPaths();
		// One mapper builds the whole tree, and the body is sent as its JSON string.
		ObjectNode dataPathJson = serializeDataPaths(new ObjectMapper(), dataPaths);
		
		return Response.ok(dataPathJson.toString()).build();
	}
	
    @GET
    @Path("/{deviceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSwitchInformation(@PathParam(value = "deviceId") String deviceId) {
		log.debug("Method: GET");
		log.debug("URL: /devices/{}",deviceId);
		DeviceManagement deviceManager = get(DeviceManagement.class);
		Set<DataPath> datapaths = deviceManager.getDataPaths();
		
		//Find the data path we are looking for
		DataPath dataPath = null;
		
		for(DataPath dp:datapaths) {
			// The path segment must equal the data path ID's toString() exactly; no other spelling
			// of the ID matches.
			if(dp.getDpId().toString().equals(deviceId)) {
				dataPath = dp;
				break;
			}
		}
		
		if(dataPath==null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(serializeDataPath(new ObjectMapper(), dataPath).toString()).build();
	}

    /**
     * Given a deviceId and a vlanId, query the data store and return the vlan
     * information
     * 
     * @return A REST response containing the JSON representation of the VLAN
     */
    @Path("/{deviceId}/vlan/{vlanId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RsDocIgnore
    public Response getVlanInformation(@PathParam(value = "deviceId")
    String deviceId, @PathParam(value = "vlanId")
    String vlanId) {
		log.debug("Method: GET");
		log.debug("URL: /devices/{}/vlan/{}",deviceId,vlanId);
		DeviceManagement deviceManager = get(DeviceManagement.class);
		Set<DataPath> datapaths = deviceManager.getDataPaths();
		
		//Find the data path we are looking for
		DataPath dataPath = null;
		for(DataPath dp:datapaths) {
			if(dp.getDpId().toString().equals(deviceId)) {
				dataPath = dp;
				break;
			} 
		}
		
		if(dataPath==null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		
		Set<Vlan> vlans = dataPath.getMemberVlans();
		Vlan vlan = null;
		for(Vlan v:vlans) {
			//if the vlan we are looking is the current one the iterator is representing
			if(String.valueOf(v.getVlanId()).equals(vlanId)) {
				vlan = v;
				break;
			}
		}
		if(vlan==null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		
		return Response.ok(serializeVlan(new ObjectMapper(), dataPath, vlan).toString()).build();
    }

    /**
     * Sets the switch status to either Enable or Disable inspection on all VLANs in the system
     * 
     * @param deviceId
     *             Id of the device
     * @param status
     *              true or false depending on whether you want to disable or enable
     * @return A REST response with the HTTP status of the operation
     */
    @POST
    @Path("/{deviceId}/action")
    public Response updateSwitchStatus(@PathParam(value = "deviceId") String deviceId, String status) {
		log.debug("Method: POST");
		log.debug("URL: /devices/{}/action",deviceId);
		CustomBadRequestBuilder badRequest = null;
		Response.ResponseBuilder responseBuilder = null;
		
		ApplicationContext appCtx = getAppCtx();

		try {
			// The body is a plain status string, not JSON, converted by
			// ResourceUtils.ActiveStatus.fromString; an empty body is reported as a missing
			// parameter and an unrecognised value as an invalid one.
			if(status.isEmpty()) throw new MissingArgumentException("Status value is required");
			ResourceUtils.ActiveStatus s = ResourceUtils.ActiveStatus.fromString(status);
		    appCtx.post(new SystemStatusChangeEvent(SystemStatusChangeEvent.Type.DEVICE_VLAN_STATUS, deviceId, s.toBoolean()));
		    auditLog(AuditAction.updated, buildMsg(DEVICE_MOD_MSG,deviceId,status));
		    responseBuilder = Response.ok();
		} catch (MissingArgumentException e) {
			badRequest = new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.MISSING_PARAM, e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			badRequest = new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_PARAM, e.getLocalizedMessage());
		}
		
		// Bad requests are thrown rather than returned; the final server error is reached only if
		// no branch set a result.
		if(badRequest != null)
			throw badRequest.build();
		else if(responseBuilder!=null)
			return responseBuilder.build();
		else return Response.serverError().build();
    }
    /**
     * Sets the vlan status to either Enabled or Disabled across the switch or the whole system
     * 
     * @param deviceId
     *             Id of the device
     * @param vlanId
     *             Id of the Vlan
     * @param status
     *             JSON object with "scope" (vlan|switch) and "active" (true|false)
     * @return A REST response with the HTTP status of the operation
     */
	@POST
	@Path("/{deviceId}/vlan/{vlanId}/action")
	public Response updateVlanStatus(@PathParam(value = "deviceId") String deviceId, @PathParam(value = "vlanId") String vlanId, String status) {
		log.debug("Method: POST");
		log.debug("URL: /devices/{}/vlan/{}/action",deviceId,vlanId);
		CustomBadRequestBuilder badRequest = null;
		Response.ResponseBuilder responseBuilder = null;
		
		ApplicationContext appCtx = getAppCtx();

		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode statusJson = parse(mapper, status, "vlan status json");
			
			// Validate inputs
			String[] requiredFields = { ACTIVE, SCOPE };
			Class<?>[] requiredFieldsClass = { Boolean.class, String.class };
			// Presence is checked before types, so the type check can rely on both fields
			// existing.
			ResourceUtils.validateFields(requiredFields, statusJson);
			ResourceUtils.validateFormat(requiredFields, requiredFieldsClass, statusJson);
			
			Scope scope = Scope.fromString(statusJson.get(SCOPE).asText());
			boolean state = statusJson.get(ACTIVE).asBoolean();
			
			// The "vlan" scope posts ENTIRE_VLAN_STATUS and the "switch" scope DEVICE_VLAN_STATUS;
			// both events carry the device and VLAN IDs.
			if(scope.equals(Scope.VLAN)) {
			    appCtx.post(new SystemStatusChangeEvent(SystemStatusChangeEvent.Type.ENTIRE_VLAN_STATUS, deviceId, vlanId, state));
			} else if(scope.equals(Scope.SWITCH)) {
			    appCtx.post(new SystemStatusChangeEvent(SystemStatusChangeEvent.Type.DEVICE_VLAN_STATUS, deviceId, vlanId, state));
			}
            // The audit message records the raw request body as the new status.
            auditLog(AuditAction.updated, buildMsg(VLAN_MOD_MSG,vlanId,status));
            responseBuilder = Response.ok();
		} catch (MissingJsonArgumentException e) {
			badRequest = new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.MISSING_PARAM, e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
		    // Only messages containing "Parameter", such as the one from Scope.fromString, count
		    // as client errors; any other IllegalArgumentException here becomes a 500 response.
		    if(e.getMessage().contains("Parameter")) {
		        badRequest = new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_PARAM, e.getLocalizedMessage());
		    }else {
		        responseBuilder = Response.serverError();
		    }
		} catch (InvalidFormatException e) {
			badRequest = new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_FORMAT, e.getLocalizedMessage());
		}
		
		// Bad requests are thrown rather than returned; a server error set in the catch above is
		// returned through responseBuilder.
		if(badRequest != null)
			throw badRequest.build();
		else if(responseBuilder!=null)
			return responseBuilder.build();
		else return Response.serverError().build();
	}
	
	
	/**
	 * Marshals the Vlan Object to JSON
	 * 
	 * @param mapper
	 * 			A Jackson ObjectMapper to create the JSON
	 * @param dp
	 * 			A DataPath (switch) that this VLAN object is associated with
	 * @param vlan
	 * 			A Vlan object
	 * 
	 * @return A ObjectNode representation of the Vlan Object
	 */
 	private ObjectNode serializeVlan(ObjectMapper mapper, DataPath dp, Vlan vlan) {
		DeviceManagement deviceManager = get(DeviceManagement.class);
		
		ObjectNode vlanJson = mapper.createObjectNode();
		vlanJson.put(ID, vlan.getVlanId());
		vlanJson.put("name", vlan.getVlanName());
		// The active flag comes from the device manager for this data path and VLAN ID, not from
		// the Vlan object.
		vlanJson.put(ACTIVE, deviceManager.isEnabled(dp.getDpId(), vlan.getVlanId()));
		
		return vlanJson;
	}
	
 	/**
 	 * Marshals the DataPath (switch) Object to JSON
 	 * 
 	 * @param mapper
 	 * 			A Jackson ObjectMapper to create the JSON
 	 * @param dp
 	 * 			A DataPath (switch) object
 	 * 
 	 * @return A ObjectNode representation of the DataPath Object
 	 */
	private ObjectNode serializeDataPath(ObjectMapper mapper, DataPath dp) {
		DeviceManagement deviceManager = get(DeviceManagement.class);
		
		ObjectNode switchJson = mapper.createObjectNode();
		switchJson.put(ID, dp.getDpId().toString());
		switchJson.put(NETWORK_DEVICE_ID, dp.getNdDbId().toString());
		// Whole-switch active state, as opposed to the per-VLAN flag written by serializeVlan.
		switchJson.put(ACTIVE, deviceManager.isEnabled(dp.getDpId()));
		
		boolean is_connected = dp.isConnected();
		switchJson.put(CONNECTED, is_connected);
		
		Set<NetworkDevice> networkDevices = deviceManager.getDevices();
		NetworkDevice nd = null;
		
		for(NetworkDevice netDev:networkDevices) {
			String ndDbId = netDev.getId();
			// A non-null ID equal to the data path's network device ID is a match
			if(ndDbId != null && ndDbId.equals(dp.getNdDbId())) {
				nd = netDev;
				break;
			}
			
		}
		
		// Network device fields are added only when some network device's ID equals the data
		// path's; otherwise these keys are absent rather than set to "Unknown".
		if(nd != null) {
			switchJson.put(IP_ADDRESS, nd.getIpAddress()!=null?nd.getIpAddress().toShortString():UNKNOWN);
			switchJson.put(MAC_ADDRESS, nd.getMacAddress()!=null?nd.getMacAddress().toString():UNKNOWN);
			switchJson.put(MANUFACTURER, nd.getMfr()!=null?nd.getMfr():UNKNOWN);
			switchJson.put(MODEL, nd.getModel()!=null?nd.getModel():UNKNOWN);
			switchJson.put(FIRMWARE, nd.getFirmware()!=null?nd.getFirmware():UNKNOWN);
			switchJson.put(SI_STATUS, nd.isSiSupported()?(nd.getSiStatus()?"Enabled":"Disabled"):"Not Supported");
			// Tunnel status is read only when service insertion is supported; otherwise a fixed
			// text is sent.
			switchJson.put(TUNNEL_STATUS, nd.isSiSupported()?nd.getTunnelStatus().getStatusString():"Tunnels Not Supported");
		}
		switchJson.put(SNMP_ACCESS, dp.hasSNMPCredentials());
			
		// Protocol, both modes and connection reliability are written only for connected data
		// paths, so clients must treat these keys as optional.
		if(is_connected) {
			switchJson.put(SDN_PROTOCOL, dp.getProtoVersion()!=null?dp.getProtoVersion():UNKNOWN);
			switchJson.put(MAX_MODE, Mode.getMaxMode(dp.getSupportedChannels()).mode);
			// A disabled data path also reports the reason it was disabled
			if(dp.getCurrentMode()== DataPathCurrentMode.DISABLED) {
			    // The disable reason's toString() is appended in brackets, giving "disabled[" +
			    // reason + "]".
			    switchJson.put(CURRENT_MODE, Mode.getCurrentMode(dp.getCurrentMode()).mode + "[" +
			                                                     dp.getDisableReason().toString() + "]");
			} else {
			    switchJson.put(CURRENT_MODE, Mode.getCurrentMode(dp.getCurrentMode()).mode);
			}
			switchJson.put(CONNECTION_RELIABLE, dp.isConnectionReliable());
		}
		ArrayNode vlans = mapper.createArrayNode();
		Set<Vlan> dpVlans = dp.getMemberVlans();
		
		for(Vlan v:dpVlans) {
			ObjectNode vlan = serializeVlan(mapper, dp, v);
			vlans.add(vlan);
		}
		switchJson.put(VLAN_ARRAY,vlans);
		
		return switchJson;
	}
	
	/**
	 * Marshals all the Switches and the respective VLANS associated with it
	 * 
 	 * @param mapper
 	 * 			A Jackson ObjectMapper to create the JSON
	 * @param dps
	 * 			A {@link Set} of {@link DataPath} objects
	 * 
	 * @return A ObjectNode representation of a {@link Set} of {@link DataPath} objects
	 */
	private ObjectNode serializeDataPaths(ObjectMapper mapper, Set<DataPath> dps) {
		DeviceManagement deviceManager = get(DeviceManagement.class);
		
		// devices : {}
		ObjectNode devices = mapper.createObjectNode();
		// devices: {<array of switches>}
		ArrayNode deviceArray = mapper.createArrayNode();
		
		for(DataPath dp:dps) {
			deviceArray.add(serializeDataPath(mapper, dp));
		}
		
		// The count is the size of getDevices(), not of the data paths passed in, so it need not
		// equal the length of the devices array.
		devices.put(DEVICECOUNT, deviceManager.getDevices().size());
		devices.put(DEVICES, deviceArray);
		
		return devices;
	}
    /**
     * Get the {@link ApplicationContext} service
     * 
     * @return the {@link ApplicationContext} service
     */
    private ApplicationContext getAppCtx() {
        return get(ApplicationContext.class);
    }
}
