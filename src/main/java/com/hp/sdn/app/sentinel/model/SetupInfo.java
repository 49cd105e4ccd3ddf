package com.hp.sdn.app.sentinel.model;

/**
 * The application's setup state: the name of the setup step reached.
 */
public class SetupInfo {

    private final String setupString;

    public SetupInfo(String setupString) {
        this.setupString = setupString;
    }

    public String getSetupString() {
        return setupString;
    }

    @Override
    public String toString() {
        return "Setup[" + setupString + "]";
    }
}
