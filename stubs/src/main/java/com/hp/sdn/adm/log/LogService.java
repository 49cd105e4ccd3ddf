// Stand-in for the SDN controller SDK: com.hp.sdn.adm.log.LogService.
package com.hp.sdn.adm.log;

import com.hp.sdn.log.LogEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The controller's logs.
 */
public interface LogService {

    /**
     * Collects the logs of every controller in the team into a zip file in the temporary
     * directory ({@link com.hp.util.FilePathUtils#tmp()}) and returns it.
     */
    File collectTeamLogs() throws IOException;

    /** Returns the recent log entries, oldest first. */
    List<LogEntry> logEntries();
}
