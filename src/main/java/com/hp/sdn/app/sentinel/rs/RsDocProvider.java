package com.hp.sdn.app.sentinel.rs;

import com.hp.sdn.adm.rsdoc.SelfRegisteringRSDocProvider;

import org.apache.felix.scr.annotations.Component;

/**
 * RS doc provider for the application. Self registers by dependency injection.
 */
@Component
public class RsDocProvider extends SelfRegisteringRSDocProvider {

    /**
     * The two names and this class's class loader are handed to the base class, which registers
     * the documentation.
     */
    public RsDocProvider() {
        super(
                "networkprotector",
                "rsdoc",
                RsDocProvider.class.getClassLoader());
    }
}
