/*
 * Starts a process from the given tokens, optionally writes a password to its standard input,
 * reads all of its combined output and then waits for the exit code. The outcome is wrapped in
 * CmdExecResult, so callers see only success or failure.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Runs a command and reports whether it exited with code 0.
 */
public class LinuxCommandHelper {

    private static final String TAG = "LinuxCommandHelper";

    public static class CmdExecResult {
        private final boolean successOfCmdExec;

        public CmdExecResult(boolean successOfCmdExec) {
            this.successOfCmdExec = successOfCmdExec;
        }

        public boolean isSuccessOfCmdExec() {
            return successOfCmdExec;
        }
    }

    /**
     * The password (when not null) is written with a newline to the command's standard input, for
     * "sudo -S". The output is read and logged when the command fails. Errors are logged, never
     * thrown; the result is never null.
     */
    public static CmdExecResult executeLinuxCommandAsSafe(IAppLogger appLogger, List<String> commandTokens, String sudoPassword) {
        boolean success = false;
        try {
            // Standard error is merged into standard output, so one read drains both and the
            // process cannot block on a full error pipe.
            Process process = new ProcessBuilder(commandTokens).redirectErrorStream(true).start();
            // Closing stdin after the optional write signals end of input, so a command that reads
            // its input does not wait for more.
            try (OutputStream stdin = process.getOutputStream()) {
                if (sudoPassword != null) {
                    stdin.write((sudoPassword + "\n").getBytes(StandardCharsets.UTF_8));
                    stdin.flush();
                }
            } catch (IOException ex) {
                // the command may end without reading the password (sudo that asks none); its exit code decides
            }
            String output;
            try (InputStream stdout = process.getInputStream()) {
                // readAllBytes returns only once the process closes its output; reading before
                // waitFor keeps a large output from filling the pipe and stalling the process.
                output = new String(stdout.readAllBytes(), StandardCharsets.UTF_8);
            }
            int exitCode = process.waitFor();
            success = exitCode == 0;
            if (!success) {
                appLogger.logError(TAG, "Command failed with exit code " + exitCode + ": "
                        + StringUtils.join(commandTokens, " ", false) + "\n" + output, null);
            }
        } catch (Throwable ex) {
            // An InterruptedException from waitFor is also caught and logged here, and success
            // then stays false.
            appLogger.logError(TAG, "executeLinuxCommandAsSafe", ex);
        }
        return new CmdExecResult(success);
    }
}
