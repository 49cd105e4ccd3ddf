package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.api.Id;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.system.SystemInformation;
import com.hp.util.ip.IpAddress;

import java.util.UUID;

/**
 * The application's state: settings, inspection status, teaming and events.
 */
public interface ApplicationContext {

    /** Returns the application settings. */
    ConfigProperties config();

    /** Returns the id of the system this application runs on. */
    Id<SystemInformation, UUID> sysId();

    /** Tells whether DNS inspection is enabled. */
    boolean isEnabled();

    /** Enables or disables DNS inspection. */
    void setStatus(boolean enabled);

    /** Tells whether this controller is part of a team. */
    boolean isTeamed();

    /** Returns the team's IP address. */
    IpAddress getTeamIp();

    /** Posts an event to the application (and to the team, if teamed). */
    void post(Object event);
}
