package com.hp.sdn.app.sentinel.user.map;

/**
 * Maps end points to users through an IMC server.
 */
public interface UserMapService {

    IMCConfig getConfig();

    void setConfig(IMCConfig config);
}
