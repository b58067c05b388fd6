/*
 * Maps the update server's JSON answer and the version entry inside it. Unknown properties are
 * ignored, so extra fields from the server do not break parsing.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The update server's answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateResponse {

    /**
     * An application version offered for download.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VersionObject {
        // the installer's download URL; its last path segment is the file name
        public String url;
        public String displayVersion;

        public VersionObject() {
        }
    }
}
