package com.hp.sdn.app.sentinel.lic;

import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.app.sentinel.stats.StatisticsService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Asks the controller's licence service for this product's licence. The end points in use are
 * those the statistics know (0 while the statistics service is absent).
 */
@Component(immediate = true)
@Service(LicensingService.class)
public class LicensingServiceImpl implements LicensingService {

    static final String PRODUCT = "HP Network Protector";

    @Reference
    private LicenseService licenseService;
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile StatisticsService statistics;

    @Override
    public String getInstallId() {
        return licenseService.getInstallId();
    }

    @Override
    public boolean isLicensed() {
        return getLicensedQty() > 0;
    }

    @Override
    public int getLicensedQty() {
        return licenseService.getLicensedQuantity(PRODUCT);
    }

    @Override
    public LicenseComplInfo getComplianceInfo() {
        StatisticsService stats = statistics;
        int inUse = stats == null ? 0
                : stats.getMaliciousByEndPointsSummary(0, System.currentTimeMillis()).size();
        return new LicenseComplInfo(getLicensedQty(), inUse);
    }
}
