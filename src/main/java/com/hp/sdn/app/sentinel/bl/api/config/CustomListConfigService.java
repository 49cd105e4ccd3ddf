package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.util.tuple.Pair;

import java.util.List;

/**
 * Custom domain lists. Entries are (domain, active) pairs.
 */
public interface CustomListConfigService {

    List<CustomListMetaData> loadAllMetaData();

    /** @return the list's metadata, null if there is no such list */
    CustomListMetaData getMetaData(String id);

    /** @return a modifiable copy of the list's entries */
    List<Pair<String, Boolean>> getDomains(String id);

    void addCustomList(CustomListMetaData metaData, List<Pair<String, Boolean>> domains);

    void updateCustomList(CustomListMetaData metaData, List<Pair<String, Boolean>> added,
                          List<Pair<String, Boolean>> removed);

    void deleteCustomList(String id);
}
