/*
 * Static registry through which library code reaches the application and the platform. It holds
 * only the shared mapper and the reference to the registered wrapper.
 */
package com.fm.lib.app;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.platform.PlatformWrapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Global access point. The application registers its own object once at start with
 * setAppWrapper; the platform wrapper is the one PlatformProvider.initPlatformWrapper made.
 */
public class Provider {

    /** The library's JSON mapper, handed out by AppWrapper.getJacksonMapper(). */
    static final ObjectMapper JACKSON_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Volatile so a wrapper registered on the start thread is visible to every other thread
     * without locking.
     */
    private static volatile AppWrapper appWrapper = null;

    private Provider() {}

    public static void setAppWrapper(AppWrapper wrapper) {
        // Replaces any earlier registration; passing null sends getAppLogger back to the library
        // logger.
        appWrapper = wrapper;
    }

    /**
     * Null until the application has registered its object.
     */
    public static AppWrapper getAppWrapper() {
        return appWrapper;
    }

    /**
     * The registered application's logger, or the library logger before registration.
     */
    public static IAppLogger getAppLogger() {
        // Copied to a local so that a concurrent reset to null cannot slip in between the check
        // and the call.
        AppWrapper wrapper = appWrapper;
        return wrapper != null ? wrapper.getAppLogger() : AppLogger.getInstance();
    }

    /**
     * Null until PlatformProvider.initPlatformWrapper has run.
     */
    public static PlatformWrapper getPlatformWrapper() {
        return PlatformProvider.getPlatformWrapper();
    }
}
