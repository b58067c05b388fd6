/*
 * Loads a Params object from the JSON file once, through a lazily created singleton, and exposes
 * it as a public mutable field plus typed getters. The folder helpers derive every data folder
 * from the platform's application folder and create it on the way. Changes to params stay in
 * memory until save() writes the whole object back.
 */
package com.fm.lib.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fm.core.enums.StreamType;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;

import java.io.File;

/**
 * The application settings, kept as JSON in config.json of the application folder. The file is
 * read on the first getInstance(), so the platform wrapper must exist by then; save() writes
 * params back. Missing file or unreadable content gives the defaults below.
 */
public class Config {

    private static final String TAG = "Config";
    private static final String CONFIG_FILE_NAME = "config.json";

    /**
     * Unknown keys in the file are ignored, and keys absent from it keep the field defaults below,
     * so a file with extra or fewer keys still loads. Written output is indented.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private static Config instance = null;

    public Params params = new Params();

    public static class Params {
        /** Root of the file cache; empty means the application folder. Set by /cachedir. */
        public String cache_path = "";
        public Proxy proxy = new Proxy();
        /** Port of the local web server (renderer, second screen). */
        public int port = 18080;
        /** First of the 30 ports the player processes' web servers may take. */
        public int start_working_port = 18100;
        public boolean streaming_mode = false;
        public StreamType stream_type = StreamType.HTTP;
        /**
         * Kept as text, unlike port.
         */
        public String streaming_port = "18090";
        /** Lowest fade volume of the VLC audio player, as a fraction 0..1 of the track volume. */
        public float windows_vlc_min_sound_volume = 0.01f;
        /** Address the local servers are reached at; empty means this machine's loopback. */
        public String ip_address = "";
    }

    public static class Proxy {
        /** Detect the proxy (WinHTTP/PAC) instead of using addr and port as given. */
        public boolean auto_config = true;
        public String addr = "";
        public int port = 0;
    }

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
            File file = getConfigFile();
            if (file.exists()) {
                try {
                    // A read failure leaves the default Params from the constructor, which is
                    // already set on instance.
                    instance.params = mapper.readValue(file, Params.class);
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "getInstance(): can not read " + file + ", defaults are used", ex);
                }
            }
        }
        return instance;
    }

    private Config() {}

    public synchronized void save() {
        try {
            // Writes only params, replacing the whole file. Failures are logged, and the in-memory
            // values stay as they are.
            mapper.writeValue(getConfigFile(), params);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "save()", ex);
        }
    }

    public int getPort() {
        return params.port;
    }

    public int getStartWorkingPort30Count() {
        return params.start_working_port;
    }

    public boolean isStreamingMode() {
        return params.streaming_mode;
    }

    public StreamType getStreamType() {
        return params.stream_type;
    }

    public String getStreamingPort() {
        return params.streaming_port;
    }

    public float getWindowsVlcMinSoundVolume() {
        return params.windows_vlc_min_sound_volume;
    }

    public static File getAppFolder() {
        // Throws NullPointerException while the platform wrapper does not exist, which is why
        // getInstance needs the wrapper.
        return Provider.getPlatformWrapper().getFileStorage().getApplicationFolder();
    }

    public static File getFileCacheFolder() {
        String cachePath = getInstance().params.cache_path;
        // Loads the config if needed. A cache_path of "" gives <app folder>/filecache, and
        // "/data/c" gives /data/c/filecache.
        return folder(StringUtils.isEmpty(cachePath) ? getAppFolder() : new File(cachePath), "filecache");
    }

    public static File getSkinFolder() {
        return folder(getAppFolder(), "skins");
    }

    public static File getTempFolder() {
        return folder(getAppFolder(), "temp");
    }

    /**
     * The log folder, or its sub folder of that name when subFolder is not null.
     */
    public static File getLogDir(String subFolder) {
        File logDir = folder(getAppFolder(), "logs");
        // Both levels are created; for example, "player" gives logs/player under the application
        // folder.
        return subFolder == null ? logDir : folder(logDir, subFolder);
    }

    public static File getUpdateAppFolder() {
        return folder(getAppFolder(), "update");
    }

    protected static File getConfigFile() {
        return new File(getAppFolder(), CONFIG_FILE_NAME);
    }

    /** The folder is created when missing. */
    protected static File folder(File parent, String name) {
        File result = new File(parent, name);
        // The mkdirs result is not checked, so the File is returned whether the folder was
        // created, already existed or could not be made.
        result.mkdirs();
        return result;
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
