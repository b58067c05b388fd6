/*
 * Finds a free TCP port by binding a ServerSocket on each candidate in turn and closing it again
 * at once.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class HttpUtils {

    private static final String TAG = "HttpUtils";

    private static final HttpUtils instance = new HttpUtils();

    public static HttpUtils getInstance() {
        return instance;
    }

    private HttpUtils() {
    }

    /**
     * The first port from startPort on, within [minPort, maxPort], that can be bound on the loopback
     * address. When none is free, maxPort + 1 is returned (outside the range) and logged.
     */
    public int defineFirstFreePortAsSafe(IAppLogger appLogger, int startPort, int minPort, int maxPort) {
        // Scanning starts at the higher of startPort and minPort; with start 8080, min 8000 and
        // max 8090 it tries 8080 to 8090 and returns 8091 when all of them are taken.
        for (int port = Math.max(startPort, minPort); port <= maxPort; port++) {
            if (isPortFree(port)) {
                return port;
            }
        }
        appLogger.logError(TAG, "No free port in [" + Math.max(startPort, minPort) + ", " + maxPort + "]", null);
        return maxPort + 1;
    }

    protected boolean isPortFree(int port) {
        boolean free = false;
        // Only the loopback address is tested, and try-with-resources releases the port when the
        // check returns, so the answer holds only for that moment and another process may bind it
        // first.
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            free = true;
        } catch (IOException ignored) {
        }
        return free;
    }
}
