/*
 * Reads and writes the setup step as one string property of the configuration obtained from the
 * injected ApplicationContext. getSetupInfo wraps whatever value is stored, and gets null when the
 * property was never set. updateSetupStep replaces that value and commits it.
 */
package com.hp.sdn.app.sentinel.bl.config;

import com.hp.sdn.app.sentinel.bl.api.config.AppSetupService;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.model.SetupInfo;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.utils.Check;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the setup step reached in the application settings (property {@value #SETUP_STEP}).
 */
@Component(immediate = true)
@Service(AppSetupService.class)
public class AppSetupServiceImpl implements AppSetupService {

    private static final Logger LOG = LoggerFactory.getLogger(AppSetupServiceImpl.class);

    static final String SETUP_STEP = "setup.step";

    @Reference
    private ApplicationContext appCtx;

    @Override
    public SetupInfo getSetupInfo() {
        return new SetupInfo(appCtx.config().getAs(SETUP_STEP, String.class, null));
    }

    @Override
    public void updateSetupStep(SetupInfo setupInfo) {
        // A null setupInfo fails here, before the configuration is touched.
        Check.notNull(setupInfo, "Parameter setupInfo is null");
        ConfigProperties config = appCtx.config();
        config.setProperty(SETUP_STEP, setupInfo.getSetupString());
        // Each update is committed right after its property is set, so every step change is
        // committed on its own.
        config.commit();
        LOG.info("Setup step set to {}", setupInfo.getSetupString());
    }
}
