/*
 * Runs one Windows command line synchronously and logs its exit code together with everything it
 * printed.
 */
package com.fm.desktop.common.helpers;

import com.fm.lib.app.Provider;

import java.io.IOException;

/**
 * Runs a Windows command line. Windows only.
 */
public class WindowsCommandHelper {

    private static final String TAG = "WindowsCommandHelper";

    /**
     * Runs the command line and waits until it ends; returns its exit code. Runtime.exec hands
     * the line to Windows as written, so a quoted path with spaces stays one argument.
     */
    public int execute(String cmd) throws IOException, InterruptedException {
        // A null command makes exec throw NullPointerException, and an empty one makes it throw
        // IllegalArgumentException.
        Process process = Runtime.getRuntime().exec(cmd);
        // Standard output is read to its end and logged; standard error is not read.
        String output = new String(process.getInputStream().readAllBytes());
        // Waiting only after the output is drained keeps a full output pipe from stalling the
        // child process.
        int exitCode = process.waitFor();
        Provider.getAppLogger().info(TAG, String.format("execute(%s): exit code %d. %s", cmd, exitCode, output));
        return exitCode;
    }
}
