package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

/**
 * Downloads the TippingPoint reputation feed and answers queries on it. Times are in ms since
 * the epoch, 0 meaning never.
 */
public interface TippingPointService {

    /** Tells whether the reputation feed is reachable and loaded. */
    boolean isAvailable();

    MetaData getMetaData();

    long getLastUpdateTime();

    long getLastCheckTime();

    long getLastSuccessfullCheckTime();

    /** Returns the interval between update checks, in ms. */
    long getUpdateInterval();

    boolean getProxyEnabled();

    String getProxyAddress();

    int getProxyPort();

    String getBaseURL();

    String getKey();

    /** Returns the key's validity as reported by the feed server, or null if unknown. */
    String isKeyValid();

    void setTpConfig(TippingPointConfig config);

    /** Starts a full download of the feed. */
    void getFullUpdate();

    /** Returns the entries the filter selects, with the filter's action. */
    FuncIterator<TPResolvableActionEntry<TPEntry>> getAllFilteredEntries(String filterId);

    /** Returns the domain entry for the name if the filter selects it, or null. */
    TPResolvableActionEntry<TPEntry.FQDN> findByFQDN(String domainName, String filterId);
}
