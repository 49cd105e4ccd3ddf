// Stand-in for the controller's log service: zips the program's log files (the directory
// ${sentinel.data.dir}/logs) into the temp folder, and keeps the recent entries through a logback
// appender attached to the root logger.
package com.hp.sdn.host;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.hp.sdn.adm.log.LogService;
import com.hp.sdn.log.LogEntry;
import com.hp.util.FilePathUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;

final class LogStandIn extends AppenderBase<ILoggingEvent> implements LogService {

    static final int MAX_ENTRIES = 1000;

    private final File logDir;
    private final Deque<LogEntry> recent = new ArrayDeque<>();
    private long nextId = 1;

    LogStandIn(File logDir) {
        this.logDir = logDir;
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        setName("RECENT");
        setContext(root.getLoggerContext());
        start();
        root.addAppender(this);
    }

    @Override
    protected void append(ILoggingEvent e) {
        LogEntry entry;
        synchronized (recent) {
            entry = new LogEntry(nextId++, new Date(e.getTimeStamp()), e.getLevel().toString(),
                    e.getThreadName(), e.getLoggerName(), e.getFormattedMessage());
            recent.addLast(entry);
            if (recent.size() > MAX_ENTRIES) recent.removeFirst();
        }
    }

    @Override
    public List<LogEntry> logEntries() {
        synchronized (recent) {
            return new ArrayList<>(recent);
        }
    }

    @Override
    public File collectTeamLogs() throws IOException {
        File zip = File.createTempFile("sdn-all-logs-", ".zip", FilePathUtils.tmp());
        zip.deleteOnExit();
        File[] files = logDir.listFiles(File::isFile);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (File f : files == null ? new File[0] : files) {
                out.putNextEntry(new ZipEntry("logs/" + f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
        return zip;
    }
}
