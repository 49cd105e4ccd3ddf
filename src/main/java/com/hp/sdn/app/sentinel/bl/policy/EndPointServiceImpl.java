package com.hp.sdn.app.sentinel.bl.policy;

import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Collections;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * The blocked endpoints and the exception entries.
 */
@Component(immediate = true)
@Service(EndPointService.class)
public class EndPointServiceImpl implements EndPointService {

    private final ExceptionEndPointService exceptions = new ExceptionEndPointServiceImpl();

    @Override
    public ExceptionEndPointService getExceptionEntryManager() {
        return exceptions;
    }

    @Override
    public List<DisabledEndpointInfo> getDisabledEndpoints() {
        return Collections.emptyList();
    }

    @Override
    public void enableEndPoint(IpAddress ip, MacAddress mac) {
        throw new com.sun.jersey.api.NotFoundException("No blocked endpoint " + ip + " " + mac);
    }

    @Override
    public void enableBlockedEndpoints() {
        // no blocked endpoints
    }
}
