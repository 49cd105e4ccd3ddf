/*
 * Holds the quarantine answer settings: a TTL, the kind of answer, where the redirection server
 * runs, one redirect address for the blacklist and one for the greylist, and a set of allowed
 * addresses. Unlike most model classes here, every field has a setter, so one instance can be read
 * and changed in place. No setter checks or copies its argument.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;

import java.util.Set;

/**
 * How DNS requests of quarantined endpoints are answered.
 */
public class QuarantinePropsInfo {

    /** Answer given to a quarantined request. */
    public enum ResponseType {
        /**
         * NXDOMAIN answers that the name does not exist; REDIRECT answers with a redirect address
         * instead.
         */
        NXDOMAIN, REDIRECT
    }

    /** Whether the redirection server runs on the controller team or elsewhere. */
    public enum ServerType {
        INTERNAL, EXTERNAL
    }

    /**
     * Taken as any int; neither the constructor nor setTtl rejects zero or negative values.
     */
    private int ttl;
    private ResponseType resType;
    private ServerType serverType;
    private IpAddress blackListredirectIp;
    private IpAddress greyListredirectIp;
    /**
     * Kept as passed and replaced wholesale by setAllowedIps, so the caller's set and this object
     * share the same instance.
     */
    private Set<IpAddress> allowedIps;

    public QuarantinePropsInfo(int ttl, ResponseType resType, ServerType serverType,
                               IpAddress blackListredirectIp, IpAddress greyListredirectIp,
                               Set<IpAddress> allowedIps) {
        this.ttl = ttl;
        this.resType = resType;
        this.serverType = serverType;
        this.blackListredirectIp = blackListredirectIp;
        this.greyListredirectIp = greyListredirectIp;
        this.allowedIps = allowedIps;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public ResponseType getResType() {
        return resType;
    }

    public void setResType(ResponseType resType) {
        this.resType = resType;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public void setServerType(ServerType serverType) {
        this.serverType = serverType;
    }

    public IpAddress getBlackListredirectIp() {
        return blackListredirectIp;
    }

    public void setBlackListredirectIp(IpAddress blackListredirectIp) {
        this.blackListredirectIp = blackListredirectIp;
    }

    public IpAddress getGreyListredirectIp() {
        return greyListredirectIp;
    }

    public void setGreyListredirectIp(IpAddress greyListredirectIp) {
        this.greyListredirectIp = greyListredirectIp;
    }

    /** @return the addresses allowed to resolve despite quarantine */
    public Set<IpAddress> getAllowedIps() {
        // Returns the stored set itself, so changes the caller makes to it change these settings.
        return allowedIps;
    }

    public void setAllowedIps(Set<IpAddress> allowedIps) {
        this.allowedIps = allowedIps;
    }
}
