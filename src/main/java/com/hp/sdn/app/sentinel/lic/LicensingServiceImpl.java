/*
 * Answers licence questions by asking the injected controller licence service for the licensed
 * quantity of the product named by PRODUCT. The application counts as licensed when that quantity
 * is above zero. Compliance compares the quantity with the number of distinct end-point keys in
 * the shared DNS records whose times fall within a window.
 */
package com.hp.sdn.app.sentinel.lic;

import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.app.sentinel.stats.DnsRecord;
import com.hp.sdn.app.sentinel.stats.DnsRecordsFile;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Asks the controller's licence service for this product's licence. The end points in use are
 * the distinct end points (IP and MAC) in the DNS records.
 */
@Component(immediate = true)
@Service(LicensingService.class)
public class LicensingServiceImpl implements LicensingService {

    static final String PRODUCT = "HP Network Protector";

    /**
     * Injected by the component runtime; every method here depends on it being set.
     */
    @Reference
    private LicenseService licenseService;
    /**
     * Uses the shared records instance rather than creating one of its own.
     */
    private final DnsRecordsFile records = DnsRecordsFile.SHARED;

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
        // The widest possible window, so every record is counted.
        return getComplianceInfo(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    @Override
    public LicenseComplInfo getComplianceInfo(long from, long to) {
        // Both window ends are inclusive. Records sharing an end-point key count once, and the
        // long count is narrowed to int.
        long inUse = records.records().stream().filter(r -> r.time() >= from && r.time() <= to)
                .map(DnsRecord::endPointKey).distinct().count();
        // The licensed quantity is asked for again on each call, not cached.
        return new LicenseComplInfo(getLicensedQty(), (int) inUse);
    }
}
