/*
 * Locates processes whose command line contains a given text and force-kills them, and reports the
 * process ids of a given Process or of the current JVM. killAllProcessesByNameAsSafe calls
 * findPidsByCommandLine once per name. On Windows that method asks PowerShell for the command
 * lines, and elsewhere it reads them from ProcessHandle. The AsSafe methods catch every Throwable
 * and log it through the passed IAppLogger instead of throwing.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds processes by their command line, kills them and gives process ids.
 */
public class ProcessesUtil {

    private static final String TAG = "ProcessesUtil";

    private static final ProcessesUtil instance = new ProcessesUtil();

    public static ProcessesUtil getInstance() {
        return instance;
    }

    private ProcessesUtil() {
    }

    /**
     * Kills every process (other than this one) whose command line contains one of the names, e.g.
     * a jar started with "java -jar name.jar". Errors are logged.
     */
    public void killAllProcessesByNameAsSafe(IAppLogger appLogger, String[] names) {
        try {
            // The current pid is skipped so that a name which also appears in this JVM's own
            // command line does not kill the caller.
            long myPid = ProcessHandle.current().pid();
            for (String name : names) {
                for (Long pid : findPidsByCommandLine(name)) {
                    if (pid != myPid) {
                        // destroyForcibly only requests termination; false is logged when the pid
                        // has already gone (empty Optional) or the request was refused.
                        boolean requested = ProcessHandle.of(pid).map(ProcessHandle::destroyForcibly).orElse(false);
                        appLogger.logError(TAG, "Kill process " + pid + " (" + name + "): " + requested, null);
                    }
                }
            }
        } catch (Throwable ex) {
            // The catch wraps both loops, so one failure also ends the work for the remaining
            // names.
            appLogger.logError(TAG, "killAllProcessesByNameAsSafe", ex);
        }
    }

    /**
     * Pids of the processes whose command line contains the name. On Windows the command lines come
     * from Win32_Process (ProcessHandle gives no arguments there), elsewhere from ProcessHandle.
     */
    protected List<Long> findPidsByCommandLine(String name) throws Exception {
        List<Long> pids = new ArrayList<>();
        if (OSValidator.getInstance().isWindows()) {
            // Single quotes are doubled because the name sits inside a PowerShell single-quoted
            // literal, e.g. O'Neil becomes O''Neil; $PID leaves out the PowerShell process itself,
            // whose own command line contains the name.
            String script = "Get-CimInstance Win32_Process | Where-Object { $_.ProcessId -ne $PID -and $_.CommandLine -like '*"
                    + name.replace("'", "''") + "*' } | ForEach-Object { $_.ProcessId }";
            Process process = new ProcessBuilder("powershell", "-NoProfile", "-Command", script)
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only lines made of digits are kept, which drops blank lines and any error
                    // text from the merged stream.
                    if (line.trim().matches("\\d+")) {
                        pids.add(Long.valueOf(line.trim()));
                    }
                }
            }
            // waitFor runs after the output has been read to its end; the exit code is not
            // checked.
            process.waitFor();
        } else {
            ProcessHandle.allProcesses()
                    .filter(handle -> handle.info().commandLine().orElse("").contains(name))
                    .forEach(handle -> pids.add(handle.pid()));
        }
        return pids;
    }

    // null when the pid cannot be read
    public Long getProcessIdByProcessAsSafe(IAppLogger appLogger, Process process) {
        Long result = null;
        try {
            result = process.pid();
        } catch (Throwable ex) {
            appLogger.logError(TAG, "getProcessIdByProcessAsSafe", ex);
        }
        return result;
    }

    public String getMyOwnProcessIdAsSafe(IAppLogger appLogger) {
        String result = "";
        try {
            // When the pid cannot be read, the initial "" is returned.
            result = String.valueOf(ProcessHandle.current().pid());
        } catch (Throwable ex) {
            appLogger.logError(TAG, "getMyOwnProcessIdAsSafe", ex);
        }
        return result;
    }
}
