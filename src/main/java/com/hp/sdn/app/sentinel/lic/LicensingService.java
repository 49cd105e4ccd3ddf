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

    /** The compliance of the end points in the DNS records from {@code from} to {@code to} (ms). */
    LicenseComplInfo getComplianceInfo(long from, long to);
}
