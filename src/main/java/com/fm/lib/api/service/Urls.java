package com.fm.lib.api.service;

import com.fm.lib.config.Config;
import com.fm.lib.utils.NetUtils;
import com.fm.libcore4all.utils.StringUtils;

/**
 * Server API endpoints by name: the server_url setting (or, when empty, the local web server)
 * followed by the name.
 */
public class Urls {

    private static final Urls instance = new Urls();

    public static Urls getInstance() {
        return instance;
    }

    private Urls() {}

    public String getUrl(String name) {
        String serverUrl = Config.getInstance().params.server_url;
        if (StringUtils.isEmpty(serverUrl)) {
            serverUrl = "http://" + NetUtils.getIPAddress() + ":" + Config.getInstance().getPort() + "/";
        }
        return serverUrl.endsWith("/") ? serverUrl + name : serverUrl + "/" + name;
    }
}
