package com.hp.sdn.app.sentinel.stats;

import com.hp.sdn.app.sentinel.config.ConfigProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DNS records file in the data directory ({@value #FILE_NAME}), written by the capture side:
 * one {@link DnsRecord} per line; blank lines and lines starting with '#' are skipped, bad lines
 * are logged and skipped. The file is read again whenever its time or size changes. One instance,
 * {@link #SHARED}, serves every reader, so the file is parsed once per change.
 */
public final class DnsRecordsFile {

    private static final Logger LOG = LoggerFactory.getLogger(DnsRecordsFile.class);

    public static final String FILE_NAME = "dns-records.txt";

    public static final DnsRecordsFile SHARED = new DnsRecordsFile();

    private final Path file;
    private FileTime modified;
    private long size = -1;
    private List<DnsRecord> records = Collections.emptyList();

    private DnsRecordsFile() {
        file = new File(ConfigProperties.dataDirectory(), FILE_NAME).toPath();
    }

    /** @return the records in time order (empty when there is no file) */
    public synchronized List<DnsRecord> records() {
        if (!Files.isRegularFile(file)) {
            modified = null;
            records = Collections.emptyList();
            return records;
        }
        try {
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
            if (attrs.lastModifiedTime().equals(modified) && attrs.size() == size) {
                return records;
            }
            List<DnsRecord> list = new ArrayList<>();
            int lineNo = 0;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                lineNo++;
                if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                try {
                    list.add(DnsRecord.parse(line));
                } catch (IllegalArgumentException e) {
                    LOG.warn("Skipping line {} of {}: {}", lineNo, file, e.getMessage());
                }
            }
            list.sort(Comparator.comparingLong(DnsRecord::time));
            records = Collections.unmodifiableList(list);
            modified = attrs.lastModifiedTime();
            size = attrs.size();
        } catch (IOException e) {
            LOG.warn("Unable to read {}: {}", file, e.getMessage());
        }
        return records;
    }
}
