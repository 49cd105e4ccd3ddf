// Stand-in for the SDN controller SDK: com.hp.sdn.adm.license.LicenseService.
package com.hp.sdn.adm.license;

/**
 * The controller's licence service: the installation id licences are issued for, and the
 * licences installed on this controller.
 */
public interface LicenseService {

    /** Returns the id of this controller installation, which licence keys are issued for. */
    String getInstallId();

    /** Returns the quantity licensed for the product, 0 when no licence for it is installed. */
    int getLicensedQuantity(String product);
}
