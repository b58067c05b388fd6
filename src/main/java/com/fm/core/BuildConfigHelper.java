/*
 * Eager singleton whose constructor fills one Properties set, first from the resource and then
 * from the system properties. The typed getters all read through getSetting, which trims values. A
 * missing resource is skipped silently; a read error is logged and keeps whatever was loaded.
 * setSetting changes the shared instance, so every later getter call sees the change.
 */
package com.fm.core;

import com.fm.core.enums.AudioPlayerTypeInLinux;
import com.fm.core.enums.AudioPlayerTypeInWin;
import com.fm.core.enums.VideoPlayerTypeInLinux;
import com.fm.core.enums.VideoPlayerTypeInWin;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.enums.DesignVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The build's settings, read from one Properties set: the defaults in the resource
 * /app/buildConfig.properties, then every system property "buildConfig.<name>" over them when the
 * class loads, then whatever setSetting(name, value) sets later.
 */
public class BuildConfigHelper {

    private static final String TAG = "BuildConfigHelper";

    private static final String SETTINGS_RESOURCE = "/app/buildConfig.properties";
    public static final String SYSTEM_PROPERTY_PREFIX = "buildConfig.";

    /**
     * Created when the class initializes, so buildConfig.* system properties must be set before
     * the class is first used; ones set later are never read.
     */
    private static final BuildConfigHelper instance = new BuildConfigHelper();

    private final Properties settings = new Properties();

    private BuildConfigHelper() {
        // The leading slash makes this an absolute classpath path, and the stream is null when the
        // resource is absent.
        try (InputStream in = BuildConfigHelper.class.getResourceAsStream(SETTINGS_RESOURCE)) {
            if (in != null) {
                // Read through a UTF-8 reader, because Properties.load on a raw InputStream
                // decodes as ISO-8859-1.
                settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            // Logging here needs Provider's logger to be available while this class is
            // initializing.
            Provider.getAppLogger().logError(TAG, "can't read " + SETTINGS_RESOURCE, ex);
        }
        // For example, -DbuildConfig.versionName=2.0 strips the prefix and sets versionName to
        // 2.0, overriding the resource value.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(SYSTEM_PROPERTY_PREFIX)) {
                settings.setProperty(name.substring(SYSTEM_PROPERTY_PREFIX.length()), System.getProperty(name));
            }
        }
    }

    public static BuildConfigHelper getInstance() {
        return instance;
    }

    /**
     * Sets one setting by its name in buildConfig.properties; a null value removes it.
     */
    public static void setSetting(String name, String value) {
        // Properties cannot hold a null value, so null removes the key and getSetting returns null
        // again.
        if (value == null) {
            instance.settings.remove(name);
        } else {
            instance.settings.setProperty(name, value);
        }
    }

    protected String getSetting(String name) {
        String value = settings.getProperty(name);
        // Surrounding spaces are trimmed, so " true " reads as "true"; an absent key stays null.
        return value == null ? null : value.trim();
    }

    protected boolean getBoolean(String name) {
        // Parsing is true only for "true" in any letter case; an absent key or any other text
        // gives false.
        return Boolean.parseBoolean(getSetting(name));
    }

    protected <E extends Enum<E>> E getEnum(Class<E> type, String name) {
        String value = getSetting(name);
        // Enum.valueOf is case-sensitive and needs the exact constant name, so an unknown name
        // throws IllegalArgumentException; an absent key gives null.
        return value == null ? null : Enum.valueOf(type, value);
    }

    /**
     * Each String getter returns null when its key is absent.
     */
    public String getBrandName() {
        return getSetting("brandName");
    }

    public DesignVersion getDesignVersion() {
        return getEnum(DesignVersion.class, "designVersion");
    }

    public String getVersionName() {
        return getSetting("versionName");
    }

    public String getUpdateObjectIdent() {
        return getSetting("updateObjectIdent");
    }

    public String getVlcVersion() {
        return getSetting("vlcVersion");
    }

    public String getLocaleName() {
        return getSetting("localeName");
    }

    public boolean isNeedJustOneLanguage() {
        return getBoolean("needJustOneLanguage");
    }

    public AudioPlayerTypeInLinux getAudioPlayerTypeInLinux() {
        return getEnum(AudioPlayerTypeInLinux.class, "audioPlayerTypeInLinux");
    }

    public VideoPlayerTypeInLinux getVideoPlayerTypeInLinux() {
        return getEnum(VideoPlayerTypeInLinux.class, "videoPlayerTypeInLinux");
    }

    public AudioPlayerTypeInWin getAudioPlayerTypeInWin() {
        return getEnum(AudioPlayerTypeInWin.class, "audioPlayerTypeInWin");
    }

    public VideoPlayerTypeInWin getVideoPlayerTypeInWin() {
        return getEnum(VideoPlayerTypeInWin.class, "videoPlayerTypeInWin");
    }

    public boolean isService() {
        return getBoolean("service");
    }

    public boolean isNeedToBuildToJdk17() {
        return getBoolean("needToBuildToJdk17");
    }

    public boolean isEnableUserHandleUpdate() {
        return getBoolean("enableUserHandleUpdate");
    }

    public boolean isEnableSilentUpdate() {
        return getBoolean("enableSilentUpdate");
    }

    public boolean isEnableCrushForDebug() {
        return getBoolean("enableCrushForDebug");
    }
}
