package com.hp.sdn.app.sentinel.lic;

/**
 * The application's licence, as known to the controller's licence service.
 */
public interface LicensingService {

    String getInstallId();

    boolean isLicensed();

    /** Returns the number of licensed end points. */
    int getLicensedQty();

    LicenseComplInfo getComplianceInfo();
}
