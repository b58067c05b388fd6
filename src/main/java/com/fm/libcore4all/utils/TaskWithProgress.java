/*
 * Drains a child process's standard output into one StringBuilder and returns whatever text
 * arrived. It blocks until the stream ends. The shared instance keeps no state between calls.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class TaskWithProgress {

    private static final String TAG = "TaskWithProgress";

    private static final TaskWithProgress instance = new TaskWithProgress();

    public static TaskWithProgress getInstance() {
        return instance;
    }

    private TaskWithProgress() {
    }

    /**
     * Reads the process's standard output until it ends (the process closes it on exit), text kept
     * as is. A null charset means the platform default. On an error what was read so far is
     * returned and the error is logged.
     */
    public StringBuilder flushInputStreamReader(Process process, Charset charset, IAppLogger appLogger) {
        StringBuilder sb = new StringBuilder();
        Charset cs = charset != null ? charset : Charset.defaultCharset();
        // try-with-resources closes the reader, and with it the process's stream, on success and
        // on failure alike.
        try (Reader reader = new InputStreamReader(process.getInputStream(), cs)) {
            char[] buffer = new char[4096];
            int count;
            // read returns -1 only at the end of the stream, so the caller waits for as long as
            // the process keeps its output open.
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "flushInputStreamReader", ex);
        }
        return sb;
    }
}
