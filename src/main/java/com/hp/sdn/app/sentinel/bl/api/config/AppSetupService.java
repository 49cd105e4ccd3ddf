/*
 * Reads and stores the application's setup state as a single SetupInfo value.
 */
package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.model.SetupInfo;

/**
 * The application's setup state.
 */
public interface AppSetupService {

    SetupInfo getSetupInfo();

    void updateSetupStep(SetupInfo setupInfo);
}
