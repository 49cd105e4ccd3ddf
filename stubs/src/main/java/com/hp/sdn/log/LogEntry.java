// Stand-in for the SDN controller SDK: com.hp.sdn.log.LogEntry.
package com.hp.sdn.log;

import java.util.Date;

/**
 * One controller log record.
 */
public class LogEntry {

    private final long id;
    private final Date ts;
    private final String level;
    private final String thread;
    private final String logger;
    private final String msg;

    public LogEntry(long id, Date ts, String level, String thread, String logger, String msg) {
        this.id = id;
        this.ts = new Date(ts.getTime());
        this.level = level;
        this.thread = thread;
        this.logger = logger;
        this.msg = msg;
    }

    public long id() {
        return id;
    }

    public Date ts() {
        return new Date(ts.getTime());
    }

    public String level() {
        return level;
    }

    public String thread() {
        return thread;
    }

    public String logger() {
        return logger;
    }

    public String msg() {
        return msg;
    }
}
