package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.collections.FuncIterator;

import java.util.List;

/**
 * A downloaded reputation feed: its entries with their version, and the metadata.
 */
public class TPDatabase {

    /** The feed entries and their version. */
    public static class Data {
        public final String version;
        final List<TPEntry> entries;

        public Data(String version, List<TPEntry> entries) {
            this.version = version;
            this.entries = List.copyOf(entries);
        }
    }

    public final Data data;
    public final MetaData metaData;

    public TPDatabase(Data data, MetaData metaData) {
        this.data = data;
        this.metaData = metaData;
    }

    public FuncIterator<TPEntry> iterator() {
        return new FuncIterator<>(data.entries.iterator());
    }

    public int getFQDNEntriesCount() {
        return (int) data.entries.stream().filter(TPEntry::isFQDN).count();
    }
}
