/*
 * A stateless singleton that reads standard JVM system properties and environment variables on
 * every call, so its results follow later changes to the system properties.
 */
package com.fm.libcore4all.utils;

/**
 * Values from the JVM's system properties and environment.
 */
public class JavaSystemProps {

    private static final JavaSystemProps instance = new JavaSystemProps();

    public static JavaSystemProps getInstance() {
        return instance;
    }

    private JavaSystemProps() {
    }

    // the working directory of the process
    public String getCurrentDir() {
        return System.getProperty("user.dir");
    }

    public String getCurrentUserHomeDir() {
        return System.getProperty("user.home");
    }

    // the Windows ProgramData folder, from the environment
    public String getProgramDataPathForWin() {
        String path = System.getenv("ProgramData");
        // ALLUSERSPROFILE is the fallback when ProgramData is unset, and the result is null when
        // neither variable exists.
        if (path == null) {
            path = System.getenv("ALLUSERSPROFILE");
        }
        return path;
    }

    public boolean isJvmX32() {
        return "32".equals(getDataModel());
    }

    public boolean isJvmX64() {
        return "64".equals(getDataModel());
    }

    // "32" or "64"; taken from os.arch when sun.arch.data.model is absent
    protected String getDataModel() {
        String model = System.getProperty("sun.arch.data.model");
        if (model == null) {
            // Any os.arch containing "64", such as "amd64" or "aarch64", gives "64", and anything
            // else, including a missing os.arch, gives "32". If sun.arch.data.model holds some
            // other value, both isJvmX32 and isJvmX64 return false.
            model = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
        }
        return model;
    }
}
