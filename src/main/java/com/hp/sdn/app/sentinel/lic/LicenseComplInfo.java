package com.hp.sdn.app.sentinel.lic;

/**
 * Licence compliance: the licensed number of end points against the number in use.
 */
public class LicenseComplInfo {

    /** Whether the end points in use stay within the licensed quantity. */
    public enum ComplianceStatus {
        COMPLIANT("compliant"), NON_COMPLIANT("noncompliant");

        private final String string;

        ComplianceStatus(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }

    private final int licensedQty;
    private final int qtyInUse;

    public LicenseComplInfo(int licensedQty, int qtyInUse) {
        this.licensedQty = licensedQty;
        this.qtyInUse = qtyInUse;
    }

    public int getLicensedQty() {
        return licensedQty;
    }

    public int getQtyInUse() {
        return qtyInUse;
    }

    public ComplianceStatus getComplianceStatus() {
        return qtyInUse <= licensedQty ? ComplianceStatus.COMPLIANT
                                       : ComplianceStatus.NON_COMPLIANT;
    }
}
