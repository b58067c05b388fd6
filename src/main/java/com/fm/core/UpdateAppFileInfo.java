/*
 * Records where an update installer comes from, its displayed version, where it sits on disk and
 * whether the download has ended. The Windows factory fills all four fields from a server version
 * entry and a local file, so the record can be saved and reloaded as JSON.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;

/**
 * A downloaded (or downloading) installer of a new application version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateAppFileInfo {

    private String url;
    private String displayVersion;
    // full local path of the installer
    private String updateAppFileLocalFull;
    /**
     * Stays false while the installer file is still being written.
     */
    private boolean downloadFinished;

    public UpdateAppFileInfo() {
    }

    /**
     * Copies the URL and displayed version from versionObject and stores the file's absolute path,
     * so the record does not depend on the working directory. Neither argument may be null.
     */
    public static UpdateAppFileInfo createForWin(UpdateResponse.VersionObject versionObject, File updateFile,
                                                 boolean downloadFinished) {
        UpdateAppFileInfo result = new UpdateAppFileInfo();
        result.url = versionObject.url;
        result.displayVersion = versionObject.displayVersion;
        result.updateAppFileLocalFull = updateFile.getAbsolutePath();
        result.downloadFinished = downloadFinished;
        return result;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }

    public void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }

    public String getUpdateAppFileLocalFull() {
        return updateAppFileLocalFull;
    }

    public void setUpdateAppFileLocalFull(String updateAppFileLocalFull) {
        this.updateAppFileLocalFull = updateAppFileLocalFull;
    }

    public boolean isDownloadFinished() {
        return downloadFinished;
    }

    public void setDownloadFinished(boolean downloadFinished) {
        this.downloadFinished = downloadFinished;
    }
}
