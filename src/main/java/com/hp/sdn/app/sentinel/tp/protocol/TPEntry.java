package com.hp.sdn.app.sentinel.tp.protocol;

/**
 * One entry of the TippingPoint reputation feed: a domain name, an IPv4 or an IPv6 network,
 * with its reputation score (1 to 100), threat type, country code and source.
 */
public abstract class TPEntry {

    public final int score;
    public final String threatType;
    public final String country;
    public final String source;

    protected TPEntry(int score, String threatType, String country, String source) {
        this.score = score;
        this.threatType = threatType;
        this.country = country;
        this.source = source;
    }

    public boolean isFQDN() {
        return this instanceof FQDN;
    }

    public boolean isIPv4() {
        return this instanceof IPv4;
    }

    public boolean isIPv6() {
        return this instanceof IPv6;
    }

    /** Returns this entry as a domain name entry; fails if it is not one. */
    public FQDN fqdn() {
        return (FQDN) this;
    }

    public IPv4 ipv4() {
        return (IPv4) this;
    }

    public IPv6 ipv6() {
        return (IPv6) this;
    }

    /** A domain name entry. */
    public static final class FQDN extends TPEntry {
        public final String dName;

        public FQDN(String dName, int score, String threatType, String country, String source) {
            super(score, threatType, country, source);
            this.dName = dName;
        }
    }

    /** An IPv4 address or network entry, in CIDR notation. */
    public static final class IPv4 extends TPEntry {
        public final String cidr;

        public IPv4(String cidr, int score, String threatType, String country, String source) {
            super(score, threatType, country, source);
            this.cidr = cidr;
        }
    }

    /** An IPv6 address or network entry, in CIDR notation. */
    public static final class IPv6 extends TPEntry {
        public final String cidr;

        public IPv6(String cidr, int score, String threatType, String country, String source) {
            super(score, threatType, country, source);
            this.cidr = cidr;
        }
    }
}
