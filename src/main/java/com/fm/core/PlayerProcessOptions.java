/*
 * Jackson bean of start options in which every field starts as null, 0 or false. createJsonByMe
 * serializes the whole object with the caller's ObjectMapper and parses the result into a
 * JSONObject. The output therefore follows that mapper's naming and inclusion settings.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.jsonlib.JSONObject;

/**
 * Start options of one separate player process, written as spOptions.json into its folder. The
 * process serves commands on portForClientWebServer at rendererPathForCmdByServerHandler and posts
 * its own commands to fullPostUrl. serverProcessId is the id of this (the parent) process.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerProcessOptions {
    private String playerProcessName;
    private String serverProcessId;
    /**
     * Paths are kept as plain strings, not File objects, so they reach the JSON unchanged.
     */
    private String fullPathToLibVlc;
    private String fullPostUrl;
    private String urlToRenderHlsFiles;
    private String hostForClientWebServer;
    /**
     * An int that stays 0 until set.
     */
    private int portForClientWebServer;
    private String rendererPathForCmdByServerHandler;
    private String fullPathForMyFolder;
    private boolean debugMode;
    private String fullPathToSkinFolder;
    private String skinFolder;
    private String fileCacheFolder;
    /**
     * A long that stays 0 until set; it is written as a JSON number, so the reading side must
     * accept a 64-bit value.
     */
    private long lhwndServerWindow;
    private String versionName;

    public PlayerProcessOptions() {
    }

    /**
     * Two steps: the mapper writes a JSON string, then JSONObject parses it, and a failure in
     * either step is thrown to the caller. With default bean naming, keys follow the accessors:
     * getFullPathToLibVlc gives "fullPathToLibVlc" and isDebugMode gives "debugMode".
     */
    public JSONObject createJsonByMe(ObjectMapper jacksonMapper) throws Throwable {
        return new JSONObject(jacksonMapper.writeValueAsString(this));
    }

    public String getPlayerProcessName() {
        return playerProcessName;
    }

    public void setPlayerProcessName(String playerProcessName) {
        this.playerProcessName = playerProcessName;
    }

    public String getServerProcessId() {
        return serverProcessId;
    }

    public void setServerProcessId(String serverProcessId) {
        this.serverProcessId = serverProcessId;
    }

    public String getFullPathToLibVlc() {
        return fullPathToLibVlc;
    }

    public void setFullPathToLibVlc(String fullPathToLibVlc) {
        this.fullPathToLibVlc = fullPathToLibVlc;
    }

    public String getFullPostUrl() {
        return fullPostUrl;
    }

    public void setFullPostUrl(String fullPostUrl) {
        this.fullPostUrl = fullPostUrl;
    }

    public String getUrlToRenderHlsFiles() {
        return urlToRenderHlsFiles;
    }

    public void setUrlToRenderHlsFiles(String urlToRenderHlsFiles) {
        this.urlToRenderHlsFiles = urlToRenderHlsFiles;
    }

    public String getHostForClientWebServer() {
        return hostForClientWebServer;
    }

    public void setHostForClientWebServer(String hostForClientWebServer) {
        this.hostForClientWebServer = hostForClientWebServer;
    }

    public int getPortForClientWebServer() {
        return portForClientWebServer;
    }

    public void setPortForClientWebServer(int portForClientWebServer) {
        this.portForClientWebServer = portForClientWebServer;
    }

    public String getRendererPathForCmdByServerHandler() {
        return rendererPathForCmdByServerHandler;
    }

    public void setRendererPathForCmdByServerHandler(String rendererPathForCmdByServerHandler) {
        this.rendererPathForCmdByServerHandler = rendererPathForCmdByServerHandler;
    }

    public String getFullPathForMyFolder() {
        return fullPathForMyFolder;
    }

    public void setFullPathForMyFolder(String fullPathForMyFolder) {
        this.fullPathForMyFolder = fullPathForMyFolder;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getFullPathToSkinFolder() {
        return fullPathToSkinFolder;
    }

    public void setFullPathToSkinFolder(String fullPathToSkinFolder) {
        this.fullPathToSkinFolder = fullPathToSkinFolder;
    }

    public String getSkinFolder() {
        return skinFolder;
    }

    public void setSkinFolder(String skinFolder) {
        this.skinFolder = skinFolder;
    }

    public String getFileCacheFolder() {
        return fileCacheFolder;
    }

    public void setFileCacheFolder(String fileCacheFolder) {
        this.fileCacheFolder = fileCacheFolder;
    }

    public long getLhwndServerWindow() {
        return lhwndServerWindow;
    }

    public void setLhwndServerWindow(long lhwndServerWindow) {
        this.lhwndServerWindow = lhwndServerWindow;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
