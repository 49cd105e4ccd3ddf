package com.hp.sdn.app.sentinel.svcs.app;

import com.google.common.eventbus.EventBus;
import com.hp.api.Id;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.system.SystemInformation;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.ip.IpAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * The application's state: one settings object shared by all services, the inspection status,
 * the team facts from the controller's cluster service, and an event bus for in-process
 * subscribers (see {@link #subscribe(Object)}).
 */
@Component(immediate = true)
@Service(ApplicationContext.class)
public class ApplicationContextImpl implements ApplicationContext {

    static final String SYS_ID = "sysId";
    static final String INSPECTION = "dnsInspection";
    static final String TEAM_IP = "teamIp";

    private final ConfigProperties config = new ConfigProperties();
    private final EventBus events = new EventBus("sentinel");

    @Reference
    private CoordinationService coordination;

    @Override
    public ConfigProperties config() {
        return config;
    }

    @Override
    public synchronized Id<SystemInformation, UUID> sysId() {
        String id = config.getAs(SYS_ID, String.class, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            config.setProperty(SYS_ID, id);
            config.commit();
        }
        return Id.valueOf(UUID.fromString(id));
    }

    @Override
    public boolean isEnabled() {
        return config.getAs(INSPECTION, Boolean.class, Boolean.TRUE);
    }

    @Override
    public void setStatus(boolean enabled) {
        config.setProperty(INSPECTION, enabled);
        config.commit();
    }

    @Override
    public boolean isTeamed() {
        return coordination.getClusterService().getConfiguredNodes().size() > 1;
    }

    /** The teamIp setting; when it is not set, this host's own address. */
    @Override
    public IpAddress getTeamIp() {
        String ip = config.getAs(TEAM_IP, String.class, null);
        return ip == null ? localAddress() : IpAddress.valueOf(ip);
    }

    /** This host's own address, or 0.0.0.0 when it cannot be determined. */
    public static IpAddress localAddress() {
        try {
            return IpAddress.valueOf(InetAddress.getLocalHost());
        } catch (UnknownHostException e) {
            return IpAddress.UNDETERMINED_IPv4;
        }
    }

    @Override
    public void post(Object event) {
        events.post(event);
    }

    /** Registers an object whose {@code @Subscribe} methods receive the posted events. */
    public void subscribe(Object subscriber) {
        events.register(subscriber);
    }

    public void unsubscribe(Object subscriber) {
        events.unregister(subscriber);
    }
}
