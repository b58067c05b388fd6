/*
 * Builds the local web server's URLs from the address NetUtils reports and the port in Config,
 * both read anew on each call.
 */
package com.fm.lib.web_server;

import com.fm.lib.config.Config;
import com.fm.lib.utils.NetUtils;

/**
 * URLs of the local web server, on NetUtils.getIPAddress() and the configured port.
 */
public class FmWebServer {

    private FmWebServer() {}

    /**
     * Where the separate player processes post their state and commands.
     */
    public static String getUrlForSeparatePlayerProcesses() {
        return getRootUrl() + "separateplayerprocesses/";
    }

    /**
     * Base URL, ending in "/", that a HLS file name is appended to.
     */
    public static String getUrlToRenderHlsFiles() {
        return getRootUrl() + "renderer/";
    }

    public static String getRootUrl() {
        // The root always ends in "/", which the subpath getters rely on when they append their
        // segment.
        return "http://" + NetUtils.getIPAddress() + ":" + Config.getInstance().getPort() + "/";
    }
}
