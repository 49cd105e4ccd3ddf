package com.hp.sdn.app.sentinel.tp.protocol;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reputation feed metadata: its version, the threat types and the countries (ISO code to name)
 * that feed entries refer to.
 */
public class MetaData {

    public final String version;
    private final List<String> threatTypes;
    private final Map<String, String> countries;

    public MetaData(String version, List<String> threatTypes, Map<String, String> countries) {
        this.version = version;
        this.threatTypes = List.copyOf(threatTypes);
        this.countries = Collections.unmodifiableMap(new LinkedHashMap<>(countries));
    }

    public List<String> getThreatTypes() {
        return threatTypes;
    }

    public Map<String, String> getCountries() {
        return countries;
    }
}
