/*
 * Builds endpoint URLs by appending the name to the web server's root URL exactly as given; no
 * separator is inserted.
 */
package com.fm.lib.api.service;

import com.fm.lib.web_server.FmWebServer;

/**
 * Server API endpoints by name, on the local web server.
 */
public class Urls {

    private static final Urls instance = new Urls();

    public static Urls getInstance() {
        return instance;
    }

    private Urls() {}

    public String getUrl(String name) {
        return FmWebServer.getRootUrl() + name;
    }
}
