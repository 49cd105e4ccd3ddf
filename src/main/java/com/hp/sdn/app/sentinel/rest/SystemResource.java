/*
 * Serves REST endpoints under /system that read and change controller state through services
 * fetched with get on each call. The root GET joins the inspection flag from ApplicationContext
 * with the last blocked domain and three DNS rate figures from StatisticsService; DELETE dns_rate
 * resets the maximum rates, and POST action switches inspection, posts a SystemStatusChangeEvent
 * and writes an audit entry. GET nics and PUT nic share getPhysicalNicIp: the first lists local
 * interfaces with MAC and IPv4 addresses, the second checks a requested interface against those
 * addresses, then waits on DeviceManagement.changeTunnelTerminationNic and returns its per-device
 * results.
 */
package com.hp.sdn.app.sentinel.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.CompletionException.FailureReason;
import com.hp.sdn.app.sentinel.messages.SystemStatusChangeEvent;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.net.AddressUtils;
import com.hp.sdn.app.sentinel.rs.AuditAction;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder.ErrorCode;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Triplet;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource that handles operations related to getting / setting the
 * configuration of the overall system .
 */
@Path("/system")
public class SystemResource  extends AppResource {
    
    private static final Logger LOG = LoggerFactory.getLogger(SystemResource.class);

    public SystemResource() {
        // The logger goes to AppResource; the log field used by the methods below is not declared
        // here and so comes from that base class.
        super(LOG);
    }

    /**
     * Each helper looks the service up again instead of caching it, so no service reference is
     * kept between requests.
     */
    private StatisticsService getStatSvc() {
        return get(StatisticsService.class);
    }

    private DeviceManagement getDeviceMgmt() {
        return get(DeviceManagement.class);
    }
    
    private ApplicationContext getAppCtx() {
        return get(ApplicationContext.class);
    }


    /**
     * Returns general system information.
     *
     * @return a 200 OK response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSystemInformation() {
        log.debug("Method: GET");
        log.debug("URL: /system");

        StatisticsService statManager = getStatSvc();
        ApplicationContext appCtx = getAppCtx();

        ObjectMapper mapper = new ObjectMapper();

        // The dnsInspection object pairs the live enabled flag with an available value that is
        // always true.
        ObjectNode dnsJson = mapper.createObjectNode();
        dnsJson.put(INSPECTION_ACTIVE, appCtx.isEnabled());
        dnsJson.put(INSPECTION_AVAILABLE, true);

        ObjectNode systemJson = mapper.createObjectNode();
        systemJson.put(DNS_INSPECTION, dnsJson);
        // lastBlocked is always an array, holding zero or one element built by getLastBlocked.
        systemJson.put(LAST_BLOCKED, getLastBlocked(mapper));
        // The three rate values are copied straight from StatisticsService with no conversion.
        systemJson.put(INCOMING_RATE, statManager.getDNSRequestsRate());
        systemJson.put(MAX_INCOMING_GAUGE_RATE, statManager.getDNSRequestsRateMaxGaugeValue());
        systemJson.put(MAX_INCOMING_RATE, statManager.getMaxDNSRequestsRate());

        return Response.ok(systemJson.toString()).build();
    }


    /**
     * Returns the last blocked host.
     *
     * @param mapper
     *            the map object used to help in the creation of the JSON
     *            response object
     * @return the JSON node
     */
    private ArrayNode getLastBlocked(ObjectMapper mapper) {
        ArrayNode lastBlockedJson = mapper.createArrayNode();

        StatisticsService statManager = getStatSvc();
        UniformPair<String, Long> hit = statManager.getLastMaliciousDomain();

        // With no recorded hit the array stays empty; otherwise it gets exactly one element of
        // type domainName.
        if (hit != null) {
            ObjectNode blockedDns = mapper.createObjectNode();
            blockedDns.put(BLOCKED_TYPE, DNS_BLOCKED_TYPE);
            blockedDns.put(ADDRESS, hit.getFirst());
            // The pair's second value is read as epoch milliseconds and placed in a
            // default-time-zone Calendar, so printDateTime writes an xsd:dateTime string carrying
            // the server's zone offset.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(hit.getSecond());
            blockedDns.put(TIMESTAMP, DatatypeConverter.printDateTime(cal));

            lastBlockedJson.add(blockedDns);
        }

        return lastBlockedJson;
    }
    
    /**
     * Returns the list of all the physical nic interfaces along with Its primary and
     * secondary IP addresses.
     *
     * @return Response success and result messages
     * @throws SocketException , UnknownHostException
     */
    @GET
    @Path("/nics")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getNICs() throws SocketException, UnknownHostException {
        log.debug("Method: GET");
        log.debug("URL: /system/nics");

        List<NetworkInterface> nics = AddressUtils.getInterfaces();
        // Interfaces are serialized in the order AddressUtils returns them; a SocketException from
        // a hardware-address lookup reaches the caller through the throws clause.
        ObjectNode nicList = serializeNics(nics);

        return Response.ok(nicList.toString()).build();
    }
    
    /**Sets the sn boot nic used for tunnel Termination 
     * @param name
     * @param ipAddress
     * @param macAddress
     * @return Response
     */
    @PUT
    @Path("/nic")
    public Response setGlobalNic(@QueryParam("name") String name,
            @QueryParam("ipAddress") String ipAddress,
            @QueryParam("macAddress") String macAddress){
        
        log.debug("URL: /system/nic?name={}&ipAddress={}&macAddress={}" +
                ", " + name + ", " + ipAddress + ", " + macAddress);

        DeviceManagement deviceManager = getDeviceMgmt();
        ApplicationContext appCtx = getAppCtx();
        
        // Checks run in a fixed order: inspection must be enabled, then service insertion must be
        // on, and only then are the parameters checked, so a request to a disabled system fails
        // with NOT_ALLOWED even if parameters are missing.
        if (!appCtx.isEnabled()) {
            throw new CustomBadRequestBuilder(
                    ErrorCode.NOT_ALLOWED, "DNS Protection is Disabled")
                    .build();
        }
        
        boolean globalSIStatus = deviceManager.getSIStatus();
        if (!globalSIStatus) {
            throw new CustomBadRequestBuilder(
                    ErrorCode.NOT_ALLOWED, TERMINATION_NIC_SIDISABLE_ERROR)
                    .build();
        }

        // All three query parameters are required, even when resetting to the default.
        if (name == null || ipAddress == null || macAddress == null) {
            throw new IllegalArgumentException("Missing parameter: " +
                    "Check whether all parameters are mentioned");
        }

        Triplet<String, IpAddress, MacAddress> nicInfo;
        // Validation runs only if none of the three values is "default"; if any one is, the else
        // branch picks the default triplet whatever the others hold, e.g. name eth0, ipAddress
        // default and a real MAC still give the default triplet.
        if (!name.equals(DEFAULT) && !ipAddress.equals(DEFAULT) &&
                !macAddress.equals(DEFAULT)) {   

            // Get the interface list from the controller 
            List <NetworkInterface> nics = AddressUtils.getInterfaces();
            // Flagged if the nic is valid nic from controller.
            boolean isValidInterface = false;
        
            //IP Address and Mac Address validation
            try {
                // A malformed request IP or MAC throws IllegalArgumentException here, which the
                // outer catch turns into a format error before any interface is examined.
                IpAddress toValidateIP = IpAddress.valueOf(ipAddress);
                MacAddress toValidateMac = MacAddress.valueOf(macAddress);
                
                // SocketException and IllegalArgumentException raised for a single interface are
                // caught inside the loop, logged and skipped, so that interface does not stop the
                // search.
                for (NetworkInterface nic : nics) {
                    try {
                        MacAddress nicMac = MacAddress.valueOf(nic.getHardwareAddress());
            
                        // This is with respect to active up nics
                        // The nic will have assigned ip.
                        if (nicMac.equals(toValidateMac)) {
                            // The request matches only if one interface has both the given MAC
                            // and, among its own addresses excluding sub-interfaces, the given IP.
                            List <InetAddress> nicPhysicalIp = getPhysicalNicIp(nic);
                            for (InetAddress nicIp : nicPhysicalIp) {
                                IpAddress physicalIp = IpAddress.valueOf(nicIp);
                                if (physicalIp.equals(toValidateIP)) {
                                    isValidInterface = true;
                                    // The break leaves only the address loop; the outer loop goes
                                    // on over the remaining interfaces but never clears the flag.
                                    break;
                                }
                            }
                        }
                    } catch (SocketException ex) {         
                        log.error("Failed to Fetch required parameter [{}]", ex);
                    } catch (IllegalArgumentException exe) {
                        log.error("Invalid IP/Mac Format from the controller");
                    }
                }
            } catch (IllegalArgumentException exc) {
                throw new IllegalArgumentException ("Ip Address / Mac Address format is invalid");
            } catch (Exception e) {
                // Any other failure is logged, leaving isValidInterface as it was, so the check
                // below decides the outcome.
                log.error("Failed to Fetch required parameter [{}]", e);
            }
            
            // Also reached when the interface list is empty: no match leaves the flag false and
            // the request is rejected with MISSING_PARAM.
            if (!isValidInterface) {
                throw new CustomBadRequestBuilder(
                        ErrorCode.MISSING_PARAM, "Nic not Found/not up in the Controller")
                        .build();
            }
            
            // The values are parsed again because the validated copies are scoped to the try
            // block.
            IpAddress ipaddr = IpAddress.valueOf(ipAddress);
            MacAddress macaddr = MacAddress.mac(macAddress);
            nicInfo = Triplet.valueOf(name, ipaddr, macaddr);
        } else {
            // Reset case: the DEFAULT name with UNDETERMINED_IPv4 and an all-zero MAC is sent to
            // device management without any interface check.
            nicInfo = Triplet.valueOf(DEFAULT, 
                    IpAddress.UNDETERMINED_IPv4, 
                    MacAddress.valueOf("00:00:00:00:00:00"));
        }

        // Fetch the result from the DM
        Future<List<Result<NetworkDevice>>> setNicResult = 
                deviceManager.changeTunnelTerminationNic(nicInfo);

        // Poulate the result into ObjectNode
        List<Result<NetworkDevice>> setNicResultList = null;
        ObjectNode setNicResultListNode = null;
        try {
            // get blocks this request thread, with no timeout, until the future from device
            // management completes.
            setNicResultList = setNicResult.get();
            setNicResultListNode = buildNicsResult(setNicResultList);
        }
        catch(InterruptedException e) {
            // Interruption or a failed future ends in a bodiless 500 response, and the audit entry
            // below is skipped.
            log.error("Interruped: ", e.getMessage());
            e.printStackTrace();
            return Response.serverError().build();
        } catch(ExecutionException e) {
            log.error("Execution error: ", e.getMessage());
            e.printStackTrace();
            return Response.serverError().build();
        }

        // Logging the event for auditing purpose
        this.auditLog(AuditAction.updated, buildMsg(TUNNTERM_NIC_MOD_MSG,
                nicInfo.getFirst(), nicInfo.getSecond().toShortString(),
                nicInfo.getThird().toString()));

        // Reached only after the future succeeded and the audit entry was written; the body is
        // {"result":[...]} with one object per device.
        return Response.ok(setNicResultListNode.toString()).build();
    }

    /**Build Nics Update result
     * @param resList result List
     * @return ObjectNode
     */
    private ObjectNode buildNicsResult(List<Result<NetworkDevice>> resList) {
        // Results keep the list's order; an empty list gives {"result":[]}.
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode nicArray = mapper.createArrayNode();
        for(Result<NetworkDevice> ndResult : resList) {
            ObjectNode nicResult = buildNicResult(mapper, ndResult);
            nicArray.add(nicResult);
        }
        ObjectNode nicResultNode = mapper.createObjectNode();
        nicResultNode.put(RESULT, nicArray);
        return nicResultNode;
    }

    /**Build Nic Update result
     * @param mapper
     * @param ndResult
     * @return ObjectNode
     */
    private ObjectNode buildNicResult(ObjectMapper mapper,
            Result<NetworkDevice> ndResult) {
        ObjectNode nicNode = mapper.createObjectNode();
        // Both values come from the Result's id; on success the node is {id, ipaddr,
        // isSuccess:"Success"}, while a failure sets isSuccess to "Failure" (a string, not a
        // boolean) and adds failDesc from failure().toString().
        nicNode.put(DEVICE_ID, ndResult.getId().getId().toString());
        nicNode.put(DEVICE_IP, ndResult.getId().getIpAddress().toString());
        if(ndResult.isSuccess()){
            nicNode.put(ISSUCCESS, SUCC);
        } else{
            nicNode.put(ISSUCCESS, FAIL);
            nicNode.put(FAILURE, ndResult.failure().toString());
        }
        return nicNode;
    }

    /**
     * Serialize the list values from controller to jason format
     *
     * @param rawList
     *            a List
     * @return the jason serized node
     */
    private ObjectNode serializeNics(List<NetworkInterface> rawList)
            throws SocketException {
        // Wraps the per-interface nodes as {"interfaces":[...]}; an empty input list gives an
        // empty array.
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode nicArray = mapper.createArrayNode();
        ObjectNode nic = null;
        for (NetworkInterface ng : rawList) {
            nic = serializeNic(mapper, ng);
            nicArray.add(nic);
        }

        ObjectNode nics = mapper.createObjectNode();
        nics.put(INTERFACES, nicArray);
        return nics;
    }

    /**
     * Serializes a single nic object to an object node
     *
     * @param mapper
     *            the object mapper
     * @param ng
     *            NetworkInterface object
     * @return the jason serized node
     */
    private ObjectNode serializeNic(ObjectMapper mapper, NetworkInterface ng)
            throws SocketException {

        ObjectNode nic = mapper.createObjectNode();
        // id is the interface index as reported by NetworkInterface, not a position in this list.
        nic.put(NIC_ID, ng.getIndex());
        nic.put(NIC_NAME, ng.getName());

        byte[] mac = ng.getHardwareAddress();
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits, with colons only between bytes; Formatter
        // treats a negative byte as unsigned, so bytes 0x0A and 0xFF give "0A:FF".
        for (int i = 0; i < mac.length; i++) {
            sb.append(String.format("%02X%s", mac[i],
                    (i < mac.length - 1) ? ":" : ""));
        }

        nic.put(NIC_MAC, sb.toString());

        ArrayNode ipArray = mapper.createArrayNode();
        List <InetAddress> physicalNic = getPhysicalNicIp(ng);
        for (InetAddress inetAddr : physicalNic) {
            // Only IPv4 addresses are listed; the interface's IPv6 addresses are dropped.
            if (inetAddr instanceof Inet4Address) {
                ObjectNode ip = serializeIp(mapper, inetAddr);
                ipArray.add(ip);
            }
        }

        nic.put(IPs, ipArray);

        return nic;
    }

    /**
     * Get the addresses of a specific nic card in the system, excluding
     * the addresses of its sub interfaces
     */
    List <InetAddress> getPhysicalNicIp(NetworkInterface nic) {
        // Collections.list copies the enumeration into a new ArrayList, so removeAll below changes
        // only this copy and not the interface.
        List <InetAddress> allNicIps = Collections.list(nic.getInetAddresses());
        
        // Remove all sub interface's IPs
        Enumeration<NetworkInterface> subs = nic.getSubInterfaces();
        while(subs.hasMoreElements()) {
            NetworkInterface sub = subs.nextElement();
            List <InetAddress> subIfIPs = Collections.list(sub.getInetAddresses());
            
            // Addresses also held by a sub-interface, such as an alias eth0:1, are removed,
            // leaving only those bound to the parent itself; a sub-interface without addresses
            // removes nothing.
            allNicIps.removeAll(subIfIPs);
        }
        
        return allNicIps;
    }

    /**
     * Serializes a single IP object to an object node
     *
     * @param mapper
     *            the object mapper
     * @param enumIpAddr
     *            InetAddress object
     * @return the jason serized node
     */
    private ObjectNode serializeIp(ObjectMapper mapper, InetAddress enumIpAddr) {
        ObjectNode ip = mapper.createObjectNode();
        ip.put(NIC_IP, enumIpAddr.getHostAddress());
        // getHostName may trigger a reverse name lookup and falls back to the literal address text
        // when none is found.
        ip.put(HOST_NAME, enumIpAddr.getHostName());

        return ip;
    }
    
    /**
     * Resets the max incoming DNS rate.
     *
     * @return a 204 No Content response
     */
    @DELETE
    @Path("/dns_rate")
    public Response resetCounters() {
        StatisticsService statManager = getStatSvc();

        // Only the maximum rates are reset; the reply is 204 with no body.
        statManager.resetAllMaxDNSRequestsRate();

        return Response.noContent().build();
    }
       
    /**
     * Change the system status to either ENABLED or DISABLED
     *
     * @param inspectionStatus A Json document containing a flag indicating
     * if inspection is enabled 
     * @return a 200 OK response
     */
    @POST
    @Path("/action")
    public Response updateInspectionStatus(String inspectionStatus) {
    	
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = parse(mapper, inspectionStatus, "inspection data");
        
        Response.ResponseBuilder responseBuilder = null;
        ApplicationContext appCtx = getAppCtx();
        
        // Check if the message contains DNS Inspection status
        if (json.has(DNS_INSPECTION)) {
            // A missing key fails with CONFLICT and a present but non-boolean value fails with
            // INVALID, e.g. {"dnsInspection":"true"} is a text node and is rejected.
            JsonNode inspection = json.path(DNS_INSPECTION);
        
            boolean validated = inspection.isBoolean();        
            if (!validated) {
                throw new CompletionException(
                        FailureReason.INVALID,
                        "Parameter " + DNS_INSPECTION + "has an invalid format");
            }
            
            // The status is stored first; the event and the audit message then both carry asText
            // of the boolean node, which is "true" or "false".
            appCtx.setStatus(inspection.asBoolean());
            appCtx.post(new SystemStatusChangeEvent(SystemStatusChangeEvent.Type.DNS_INSPECTION_STATUS,
                    inspection.asText()));            

            this.auditLog(AuditAction.updated, buildMsg(DNSINSPEC_MOD_MSG,
                    inspection.asText()));

            responseBuilder = Response.ok();
        } else {
            throw new CompletionException(
                    FailureReason.CONFLICT,
                    "Parameter " + DNS_INSPECTION + " is missing");
        }       

        // responseBuilder is set on the only path that does not throw, so it is non-null here; the
        // reply is 200 with no body.
        return responseBuilder.build();
    }


    /**
     * JSON member names used in the responses and in the action request; NIC_ID and DEVICE_ID
     * share "id" but appear in different objects.
     */
    static final String DNS_INSPECTION = "dnsInspection";
    static final String INSPECTION_AVAILABLE = "available";
    static final String INSPECTION_ACTIVE = "active";

    static final String LAST_BLOCKED = "lastBlocked";
    static final String BLOCKED_TYPE = "type";
    static final String DNS_BLOCKED_TYPE = "domainName";
    static final String ADDRESS = "address";
    static final String TIMESTAMP = "timestamp";

    static final String INCOMING_RATE = "incomingDnsRate";
    static final String MAX_INCOMING_GAUGE_RATE = "maxDnsGaugeValue";
    static final String MAX_INCOMING_RATE = "maxDnsRate";

    static final String NIC_ID = "id";
    static final String NIC_NAME = "name";
    static final String NIC_IP = "nicIp";
    static final String NIC_MAC = "nicMac";
    static final String INTERFACES = "interfaces";
    static final String HOST_NAME = "hostname";
    static final String IPs = "ipAddrs";
    static final String DEVICE_ID = "id";
    static final String DEVICE_IP = "ipaddr";

    static final String ISSUCCESS = "isSuccess";
    static final String FAILURE = "failDesc";
    static final String RESULT = "result";
    static final String SUCC = "Success";
    static final String FAIL = "Failure";
    /**
     * Given for any one of the PUT nic parameters, this value selects the default triplet.
     */
    static final String DEFAULT = "default";
    static final String TERMINATION_NIC_SIDISABLE_ERROR =
            "Service Insertion is disabled for Network Protector. " +
            "Tunnel Termination can not be updated";

    /**
     * Audit message templates are looked up by key once, when the class is initialized, and filled
     * in by buildMsg.
     */
    private static final String TUNNTERM_NIC_MOD_MSG =
            RES.getString("tunneltermination_nic_update_msg");
    private static final String DNSINSPEC_MOD_MSG =
            RES.getString("dnsinspection_status_update_msg");
        
}
