package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.List;

/**
 * Endpoints blocked by the application, and the exception entries.
 */
public interface EndPointService {

    ExceptionEndPointService getExceptionEntryManager();

    List<DisabledEndpointInfo> getDisabledEndpoints();

    /** Re-enables one blocked endpoint; throws com.sun.jersey.api.NotFoundException if unknown. */
    void enableEndPoint(IpAddress ip, MacAddress mac);

    void enableBlockedEndpoints();
}
