package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;

import java.util.List;

/**
 * The exception entries. Operations that cannot be applied (e.g. an unknown id) throw
 * {@link com.hp.sdn.app.sentinel.exceptions.InvalidTableOperation}.
 */
public interface ExceptionEndPointService {

    List<ExceptionEntry> getEntryList();

    void add(ExceptionEntry entry);

    void modify(ExceptionEntry entry);

    void delete(String id);
}
