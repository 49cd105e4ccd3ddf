/*
 * REST resource for service insertion (SI). Every endpoint fetches DeviceManagement through get()
 * and turns its answers into JSON strings with Jackson. The global status, per-device status,
 * device list and tunnel NIC are all read from that manager. The action endpoints first require
 * the application context to be enabled. Per-device changes also require global SI to be on, and
 * they are checked against the SI-supported device set. The global change waits on a Future of
 * per-device results and reports them through buildSetResult and buildResult. Successful changes
 * are written to the audit log with message templates taken from RES.
 */
package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder.ErrorCode;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Triplet;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("configuration/serviceinsertion")
public class ServiceInsertionResource extends AppResource {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceInsertionResource.class);

    /**
     * JSON keys for the supported-device listing built by serializeDevices and serializeDevice.
     */
    static final String DEVICES = "devices";
    static final String DEVICE_ID = "id";
    static final String DEVICE_NAME = "name";
    static final String DEVICE_IP = "ipaddr";
    static final String DEVICE_MAC = "macaddr";
    static final String MODEL = "model";
    static final String MFR = "manufacturer";
    static final String FIRMWARE = "firmware";
    static final String SISTATUS = "sistatus";
    static final String ENABLED = "enabled";
    static final String DISABLED = "disabled";

    /**
     * Keys for the status, set-result and datapath objects. ID and DEVICE_ID share the key "id".
     */
    static final String ID = "id";
    static final String DP_ID = "dpid";
    static final String DP_IDS = "dpids";
    static final String MEMBER_VLAN = "vlans";
    static final String STATUS = "status";
    static final String ISSUCCESS = "isSuccess";
    static final String FAILURE = "faildesc";
    static final String CONFIG_ERROR = "conferr";
    static final String RESULT = "result";
    static final String SUCC="Success";
    static final String FAIL="Failure";
    /**
     * Keys for the NIC reply. NIC_NAME uses the same "name" key as DEVICE_NAME.
     */
    static final String NIC_NAME = "name";
    static final String NIC_IP = "nicIp";
    static final String NIC_MAC = "nicMac";
    Response response = null;

    /**
     * Audit message templates, resolved from RES once when the class loads. buildMsg fills them
     * with a device IP and status, or with the global status.
     */
    private static final String UPDATE_SI_MSG = RES.getString("update_si");
    private static final String SET_SI_MSG = RES.getString("set_global_si_status");

    /**
     * Hands this class's logger to AppResource.
     */
    public ServiceInsertionResource() {
        super(LOG);
    }

    /**
     * Returns {"devices":[...]} for the SI-supported devices. serializeDevices leaves out any
     * device without a datapath.
     */
    @GET
    @Path("/supporteddevices")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDevices() throws SocketException, UnknownHostException {
        DeviceManagement deviceManager = get(DeviceManagement.class);
        LOG.debug("inside /supporteddevices: getDevices() method ");
        Set<NetworkDevice> devices = deviceManager.getSISupportedDevices();
        ObjectNode deviceList = serializeDevices(devices);
        return Response.ok(deviceList.toString()).build();
    }

    @GET
    @Path("/nic")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGlobalNic() {
        LOG.debug("inside /nic: getGlobalNic() method");

        DeviceManagement deviceManager = get(DeviceManagement.class);
        Triplet<String, IpAddress, MacAddress> globalNicValue = deviceManager.getTunnelTerminatingNic();

        String nicName, nicIp, nicMac;
        // All three NIC parts must be present. If the triplet or any one element is null, every
        // field reports "default", so real and placeholder values are never mixed.
        if (globalNicValue != null && (globalNicValue.getFirst() != null &&
                globalNicValue.getSecond() != null &&
                globalNicValue.getThird() != null)) {
            nicName = globalNicValue.getFirst();
            nicIp = globalNicValue.getSecond().toString();
            nicMac = globalNicValue.getThird().toString();
        } else {
            nicName = "default";
            nicIp = "default";
            nicMac = "default";
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode nicNode = mapper.createObjectNode();

        nicNode.put(NIC_NAME, nicName);
        nicNode.put(NIC_IP, nicIp);
        nicNode.put(NIC_MAC, nicMac);

        return Response.ok(nicNode.toString()).build();
    }


 private ApplicationContext getAppCtx() {
        return get(ApplicationContext.class);

}

    /**
     * Maps the manager's boolean SI flag to "enabled" or "disabled" and returns it as
     * {"status":...}.
     */
    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGlobalStatus() {
        DeviceManagement deviceManager = get(DeviceManagement.class);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode globalstatusNode = mapper.createObjectNode();
        String globalStatusText;
        boolean globalstatus = deviceManager.getSIStatus();
        if (globalstatus) {
            globalStatusText = ENABLED;
        } else {
            globalStatusText = DISABLED;
        }
        globalstatusNode.put(STATUS, globalStatusText);
        return Response.ok(String.valueOf(globalstatusNode)).build();
    }

      @GET
    @Path("/{deviceId}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDeviceSIStatus(@PathParam("deviceId") String deviceId) {
        LOG.debug("inside /{deviceId}/status: getDeviceSIStatus method ");

        // An empty id is rejected with MISSING_PARAM before any device lookup.
        if (deviceId.isEmpty()) {
            throw new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM, "Device ID is missing").build();
        }
        DeviceManagement deviceManager = get(DeviceManagement.class);
        boolean validId = false;
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode statusNode = mapper.createObjectNode();
        String statusText = null;

        Set<NetworkDevice> devices = deviceManager.getSISupportedDevices();
        // The loop has no break, so if two devices carried the same id, the later one's status
        // would be the one returned.
        for (NetworkDevice device : devices) {
            LOG.debug("device.getId(): " + device.getId());

            LOG.debug("device id: " + deviceId);
            if(device.getId().equals(deviceId)) {
                validId = true;
                statusText = device.getSiStatus() ? ENABLED : DISABLED;
            }
        }
        // Only the SI-supported set is searched, so a device that exists but is not SI-supported
        // also gets INVALID_PARAM.
        if (!validId) {
            throw new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, "Device ID is invalid").build();
        }

        statusNode.put(STATUS, statusText);
        return Response.ok(statusNode.toString()).build();
    }

    @POST
    @Path("/{deviceId}/action")
    public Response updateSI(@PathParam("deviceId") String deviceId, String status) {
        LOG.debug("inside /{deviceId}/action: updateSI method ");

        DeviceManagement deviceManager = get(DeviceManagement.class);
        boolean validId = false;

        boolean globalSIStatus = deviceManager.getSIStatus();
        ApplicationContext appCtx = getAppCtx();
        // Checks run in this order: application enabled, then global SI, then the parameters. For
        // example, with global SI off, an empty status gets NOT_ALLOWED instead of MISSING_PARAM.
        if(!appCtx.isEnabled())
        {
            throw new CustomBadRequestBuilder(ErrorCode.NOT_ALLOWED, "DNS Protection is Disabled").build();
        }
        if(!globalSIStatus) {
            throw new CustomBadRequestBuilder(ErrorCode.NOT_ALLOWED, "Device SI Enable/Disable is not allowed when global SI is disabled").build();
        }
        Set<NetworkDevice> devices = deviceManager.getSISupportedDevices();

        LOG.debug("Path parameter device id " + deviceId);
        if (deviceId.isEmpty()) {
            throw new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM, "Device ID is missing").build();
        }
        if (status.isEmpty()) {
            throw new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM, "Status parameter is missing").build();
        }
        for (NetworkDevice device : devices) {
            if(device.getId().equals(deviceId)) {
                validId = true;
            // The match is exact and case-sensitive. "Enable" falls to default, which throws
            // INVALID_PARAM and leaves the device unchanged.
            switch (status) {
                case "enable":

                    deviceManager.enableSI(device);
                    // The audit entry records the device IP and the requested status, and it is
                    // written after the manager call returns.
                    auditLog(AuditAction.updated, buildMsg(UPDATE_SI_MSG,device.getIpAddress(), status));
                    break;
                case "disable":

                    deviceManager.disableSI(device);
                    auditLog(AuditAction.updated, buildMsg(UPDATE_SI_MSG,device.getIpAddress(), status));
                    break;
                default:
                    throw new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, "Status parameter is invalid").build();
            }
            // Stops at the first device with a matching id, so at most one device is changed per
            // request.
            break;
        }
         }

        if(!validId) {
            throw new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, "Device ID is invalid").build();
        }
        return Response.ok("Success").build();
    }
    @POST
    @Path("/action")
    public Response setglobalSI(String status) {
        LOG.debug("inside /action: setglobalSI method");
        DeviceManagement deviceManager = get(DeviceManagement.class);

        ApplicationContext appCtx = getAppCtx();
        if(!appCtx.isEnabled())
        {
            throw new CustomBadRequestBuilder(ErrorCode.NOT_ALLOWED, "DNS Protection is Disabled").build();
        }

        Future<List<Result<NetworkDevice>>> setStatus = null;
        // The known values are tested first. An empty body matches neither, so it reaches the else
        // branch, which separates MISSING_PARAM from INVALID_PARAM.
        if (status.equals("enable")) {
            setStatus = deviceManager.setGlobalSIStatus(true);
        } else if (status.equals("disable")) {
            setStatus = deviceManager.setGlobalSIStatus(false);
        } else{
            if(status.isEmpty()) {
                throw new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM, "Status parameter is missing").build();
            } else {
                throw new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, "Status parameter is invalid").build();
            }
        }
        try {

            // Blocks until the manager has finished the whole list of per-device results.
            List<Result<NetworkDevice>> statusList = setStatus.get();
            ObjectNode globalSiNode = buildSetResult(statusList);
            // Auditing happens only once the results are in. An interrupted or failed Future
            // produces no audit entry.
            auditLog(AuditAction.created, buildMsg(SET_SI_MSG, status));
            return ok(globalSiNode.toString()).build();
        } catch (InterruptedException e) {
            LOG.error("Interruped: {}", e.getMessage());

        } catch (ExecutionException e) {
            LOG.error("Execution error: {}", e.getMessage());

        }
        // Reached only after one of the two caught exceptions, which has been logged with its
        // message.
        return serverError().getResponse();
    }

    /**
     * Wraps one node per result under "result" and drops the entries that buildResult returns null
     * for. An empty list gives {"result":[]}.
     */
    private ObjectNode buildSetResult(List<Result<NetworkDevice>> statusList) {
        ObjectMapper mapper = new ObjectMapper();

        ArrayNode deviceArray = mapper.createArrayNode();
        for (Result<NetworkDevice> devicestatus : statusList) {
            ObjectNode deviceNode = buildResult(mapper, devicestatus);
            if (null != deviceNode) {
                deviceArray.add(deviceNode);
            }
        }
        ObjectNode resultNode = mapper.createObjectNode();
        resultNode.put(RESULT, deviceArray);
        return resultNode;
    }

    /**
     * Builds one result node, or returns null when the result is null, has no id, or has an
     * undetermined IP.
     */
    private ObjectNode buildResult(ObjectMapper mapper, Result<NetworkDevice> devicestatus) {
        ObjectNode resultnode = mapper.createObjectNode();
        DeviceManagement deviceManager = get(DeviceManagement.class);
        if (null == devicestatus) {
            return null;
        }
        // A missing id becomes "". That forces dip to UNDETERMINED_IPv4, deviceIp then becomes "",
        // and the node is skipped. A device with an id but an undetermined IP is skipped the same
        // way.
        String deviceId = devicestatus.getId() == null ? "" : devicestatus.getId().getId();
        IpAddress dip = deviceId.isEmpty() ? IpAddress.UNDETERMINED_IPv4
                : devicestatus.getId().getIpAddress();
        String deviceIp = dip.equals(IpAddress.UNDETERMINED_IPv4)
                ? "" : dip.toString();
        if (!deviceId.isEmpty() && !deviceIp.isEmpty()) {
            resultnode.put(ID, devicestatus.getId().getId());
            resultnode.put(DEVICE_IP,
                    devicestatus.getId().getIpAddress().toString());

            // The SI status is read again from the current supported set, so it shows the state
            // after the change. If the device is no longer listed, "sistatus" is left out.
            Set<NetworkDevice> devices = deviceManager.getSISupportedDevices();
            for (NetworkDevice device : devices) {
                if (device.getId().equals(devicestatus.getId().getId())) {
                    if (device.getSiStatus()) {
                        resultnode.put(SISTATUS, ENABLED);
                    } else {
                        resultnode.put(SISTATUS, DISABLED);
                    }
                }
            }

            // On failure, the failure object's toString() goes under "faildesc" next to "Failure".
            if (devicestatus.isSuccess()) {
                resultnode.put(ISSUCCESS, SUCC);
            } else {
                resultnode.put(ISSUCCESS, FAIL);
                resultnode.put(FAILURE, devicestatus.failure().toString());
            }
            return resultnode;
        }
        return null;
    }

    /**
     * Serializes each device and returns them under "devices".
     */
    private ObjectNode serializeDevices(Set<NetworkDevice> rawSet) {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode deviceArray = mapper.createArrayNode();
        for (NetworkDevice device : rawSet) {
            ObjectNode deviceNode
                    = serializeDevice(mapper, device);
            // Only devices with at least one datapath appear in the listing. Devices with an empty
            // "dpids" array are dropped.
            if (deviceNode.get(DP_IDS).size() > 0) {
                deviceArray.add(deviceNode);
            }
        }

        ObjectNode devices = mapper.createObjectNode();
        devices.put(DEVICES, deviceArray);
        return devices;
    }

    /**
     * Writes the IP with toShortString(), while buildResult uses toString(), so the two replies
     * may format the same address differently.
     */
    private ObjectNode serializeDevice(ObjectMapper mapper, NetworkDevice device) {
        ObjectNode deviceNode = mapper.createObjectNode();
        deviceNode.put(DEVICE_ID, device.getId());
        deviceNode.put(MODEL, device.getModel());
        deviceNode.put(MFR, device.getMfr());
        deviceNode.put(FIRMWARE, device.getFirmware());
        deviceNode.put(DEVICE_IP, device.getIpAddress().toShortString());
        deviceNode.put(DEVICE_MAC, device.getMacAddress().toString());
        if (device.getSiStatus()) {
            deviceNode.put(SISTATUS, ENABLED);
        } else {
            deviceNode.put(SISTATUS, DISABLED);
        }

        ArrayNode dpArray = mapper.createArrayNode();
        for (DataPath dataPath : device.getDataPaths()) {
            ObjectNode dpNode = serializeDp(mapper, dataPath);
            dpArray.add(dpNode);
        }
        deviceNode.put(DP_IDS, dpArray);
        return deviceNode;
    }

    /**
     * One datapath becomes {"id":..., "dpid":...}, with the DPID in its toString() form.
     */
    private ObjectNode serializeDp(ObjectMapper mapper, DataPath dataPath) {
        ObjectNode dpNode = mapper.createObjectNode();
        dpNode.put(ID, dataPath.getId());
        dpNode.put(DP_ID, dataPath.getDpId().toString());
        return dpNode;
    }
}
