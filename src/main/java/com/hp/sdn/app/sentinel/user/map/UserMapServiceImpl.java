/*
 * Reads and writes the IMC settings through the application configuration. getConfig builds a
 * fresh IMCConfig from the stored properties on each call. setConfig writes all four properties
 * and then commits them together.
 */
package com.hp.sdn.app.sentinel.user.map;

import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Keeps the IMC settings in the application settings ({@code imc.*}, the password encrypted).
 * Until they are set, the configuration has no server, port 0 and no credentials.
 */
@Component(immediate = true)
@Service(UserMapService.class)
public class UserMapServiceImpl implements UserMapService {

    static final String SERVER = "imc.server";
    static final String PORT = "imc.port";
    static final String USER = "imc.username";
    static final String PASSWORD = "imc.password";

    @Reference
    private ApplicationContext appCtx;

    @Override
    public synchronized IMCConfig getConfig() {
        // Unset properties fall back to null and 0; the password is read through the decrypting
        // accessor.
        ConfigProperties cfg = appCtx.config();
        return new IMCConfig(cfg.getAs(SERVER, String.class, null), cfg.getAs(PORT, Integer.class, 0),
                             cfg.getAs(USER, String.class, null), cfg.getEncryptedString(PASSWORD, null));
    }

    @Override
    public synchronized void setConfig(IMCConfig config) {
        // Both methods lock the same instance, so getConfig cannot read between the four writes
        // made here.
        ConfigProperties cfg = appCtx.config();
        cfg.setProperty(SERVER, config.getServer());
        cfg.setProperty(PORT, config.getPort());
        cfg.setProperty(USER, config.getUserName());
        cfg.setEncryptedProperty(PASSWORD, config.getPassword());
        // The four writes are committed as one step, after the last one is set.
        cfg.commit();
    }
}
