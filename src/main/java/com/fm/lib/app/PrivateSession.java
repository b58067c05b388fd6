/*
 * Session contract supplied through AppWrapper.getPrivateSession.
 */
package com.fm.lib.app;

public interface PrivateSession {

    /**
     * Keeps the license key given on the command line; it may be empty.
     */
    void setLicenseKey(String key) throws Throwable;
}
