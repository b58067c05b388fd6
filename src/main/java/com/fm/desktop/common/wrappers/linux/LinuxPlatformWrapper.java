/*
 * Supplies the Linux versions of the platform services the app asks for: system info, file
 * storage, the player factory, the version updater and a few fixed answers. The system wrapper,
 * file storage and player factory are each created on first request and then reused, while the
 * updater is new on every call. OS info comes from `uname -a` output that is cached and refreshed
 * asynchronously. The storage root is worked out once, when the class loads, from a launch
 * argument or the user's home directory. Which audio or video player the factory builds is chosen
 * by the build config at each call.
 */
package com.fm.desktop.common.wrappers.linux;

import com.fm.core.AudioDeviceInfo;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.enums.AudioPlayerTypeInLinux;
import com.fm.core.enums.VideoPlayerTypeInLinux;
import com.fm.core.interfaces.IFileStorage;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.helpers.ArgsHelper;
import com.fm.desktop.common.providers.SPPlayerProvider;
import com.fm.desktop.common.wrappers.PlatformAppVersionUpdater;
import com.fm.desktop.common.wrappers.base.AbstractIFileStorage;
import com.fm.desktop.common.wrappers.base.AbstractPlatformSystem;
import com.fm.desktop.common.wrappers.base.AbstractPlatformWrapper;
import com.fm.desktop.common.wrappers.player.JFXAudioPlayer;
import com.fm.desktop.common.wrappers.player.VLCAudioPlayerSP;
import com.fm.desktop.common.wrappers.player.VLCFadelessAudioPlayer;
import com.fm.desktop.common.wrappers.player.VLCVideoPlayerSP;
import com.fm.desktop.common.wrappers.player.VideoPlayer;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;
import com.fm.lib.platform.Interfaces.IPlayerFactory;
import com.fm.lib.platform.Interfaces.SystemWrapper;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.WsSupportTypeEnum;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinuxPlatformWrapper extends AbstractPlatformWrapper {

    private static final String TAG = LinuxPlatformWrapper.class.getSimpleName();

    private IFileStorage fileStorage = null;
    private IPlayerFactory playerFactory = null;
    private SystemWrapper systemWrapper = null;

    private static String FM_ROOT_FOLER_NAME = "avfmplayerpack";

    /**
     * Computed in the static initializer, so ArgsHelper must already hold the launch arguments
     * when this class is first loaded; otherwise the home-directory fallback is used for the life
     * of the process.
     */
    private static final String ROOT_DIRECTORY_PATH = defineRootDirectoryPath();

    private static final String UNAME_COMMAND = "uname -a";
    /**
     * Runtime.exec(String) splits this on whitespace, so it runs "shutdown" with the arguments
     * "-r" and "now".
     */
    private static final String SHUTDOWN_COMMAND = "shutdown -r now";

    public LinuxPlatformWrapper(final boolean showGui) {
        super(showGui);
    }

    @Override
    public void rebootSystem(final AppCloseSource appCloseSource) {
        try {
            // Only a failure to start the process is caught and logged; the process is not waited
            // on and its exit status is not checked.
            Runtime.getRuntime().exec(SHUTDOWN_COMMAND);
        } catch (final Exception ex) {
            getAppLogger().logError(TAG, "Could not reboot", ex);
        }
    }

    public boolean supportsStreaming() {
        return true;
    }

    public AudioDeviceInfo getAudioDeviceInfo() {
        return new AudioDeviceInfo();
    }

    @Override
    public VisualUtils getVisualUtils() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    @Override
    public SystemWrapper getSystem() {
        if (systemWrapper == null) {
            systemWrapper = new AbstractPlatformSystem() {

                // 30 * 60 * 1000 = 1,800,000 ms, so the uname output is refreshed at most every 30
                // minutes.
                private static final long INTERVAL = 30 * 60 * 1000L;

                // Shared between getOsInfo, which reads it, and readConsole, which overwrites it;
                // it starts out empty.
                private final StringBuffer line = new StringBuffer();

                // Zero means no read has been started yet, which forces the first refresh.
                private long storedTime;

                @Override
                public String getOsInfo() {
                    // refresh the cached uname output in the background at most once per interval
                    if (System.currentTimeMillis() - storedTime > INTERVAL || storedTime == 0) {
                        // The time is stored before the read runs, so a slow or failed read is not
                        // retried until the interval passes. For example, a read started at t that
                        // fails leaves the old text in place for every call until t + 1,800,000.
                        storedTime = System.currentTimeMillis();
                        AsyncRXTask.getObservable().map(o -> {
                            return readConsole();
                        }).subscribe(
                                result -> {
                                    getAppLogger().logError(LinuxPlatformWrapper.TAG, "ok", null);
                                },
                                error -> {
                                    getAppLogger().logError(LinuxPlatformWrapper.TAG, "error(Rx) reading input stream from console", error);
                                }
                        );
                    }
                    // Returns at once with whatever the buffer holds, without waiting for the read
                    // just started. An early call can therefore get empty or older text.
                    return line.toString();
                }

                // Replaces the buffer with the command output in one step, so getOsInfo never sees
                // it part filled. Lines are joined with no separator. An IOException is logged, and
                // the method still returns true.
                private boolean readConsole() {
                    // try-with-resources closes the reader. Only the command's standard output is
                    // read; its error stream is not.
                    try (final BufferedReader bri = new BufferedReader(
                            new InputStreamReader(Runtime.getRuntime().exec(UNAME_COMMAND).getInputStream()))) {
                        final StringBuilder read = new StringBuilder();
                        String ln = null;
                        while ((ln = bri.readLine()) != null) {
                            read.append(ln);
                        }
                        line.replace(0, line.length(), read.toString());
                    } catch (final IOException ex) {
                        getAppLogger().logError(LinuxPlatformWrapper.TAG, "error reading input stream from console", ex);
                    }
                    return true;
                }
            };
        }
        return systemWrapper;
    }

    @Override
    public IFileStorage getFileStorage() {
        if (fileStorage == null) {
            // All storage paths hang off ROOT_DIRECTORY_PATH, fixed at class load.
            fileStorage = new AbstractIFileStorage() {

                @Override
                protected File getPlatformRootDirectory() {
                    return new File(ROOT_DIRECTORY_PATH);
                }

            };
        }
        return fileStorage;
    }

    @Override
    public IPlayerFactory getPlayerFactory() {
        if (playerFactory == null) {
            playerFactory = new IPlayerFactory() {
                @Override
                public PlayerInterfaces.Player createAudioPlayer() throws Throwable {
                    // Runs before the build config is read, so a call made on the visual thread is
                    // rejected before any player is built.
                    ThreadType.checkNoVisualThread();
                    PlayerInterfaces.Player result = null;
                    final AudioPlayerTypeInLinux audioPlayerTypeInLinux = getBuildConfigHelper().getAudioPlayerTypeInLinux();
                    if (audioPlayerTypeInLinux == AudioPlayerTypeInLinux.VLC_PLAYER_SEPAR_THREADS) {
                        result = new VLCAudioPlayerSP();
                    } else if (audioPlayerTypeInLinux == AudioPlayerTypeInLinux.VLC_FADELESS_AUDIO_PLAYER) {
                        result = new VLCFadelessAudioPlayer();
                    } else if (audioPlayerTypeInLinux == AudioPlayerTypeInLinux.JFX_AUDIO_PLAYER) {
                        result = new JFXAudioPlayer();
                    }
                    // Null when the configured type matches none of the three branches.
                    return result;
                }

                @Override
                public PlayerInterfaces.Player createVideoPlayer() throws Throwable {
                    ThreadType.checkNoVisualThread();
                    PlayerInterfaces.Player result = null;
                    final VideoPlayerTypeInLinux videoPlayerTypeInLinux = getBuildConfigHelper().getVideoPlayerTypeInLinux();
                    if (videoPlayerTypeInLinux == VideoPlayerTypeInLinux.VLC_VIDEO_PLAYER_SEPAR_THREADS) {
                        result = new VLCVideoPlayerSP();
                    } else if (videoPlayerTypeInLinux == VideoPlayerTypeInLinux.JFX_VIDEO_PLAYER) {
                        // JFX_VIDEO_PLAYER builds VideoPlayer, not JFXVideoPlayer.
                        result = new VideoPlayer();
                    }
                    // Null when the configured type matches neither branch.
                    return result;
                }
            };
        }
        return playerFactory;
    }

    @Override
    public AppVersionUpdater getAppVersionUpdater() {
        // Not cached: each call builds a new updater, unlike the lazily kept fields above.
        return new PlatformAppVersionUpdater();
    }

    protected static String defineRootDirectoryPath() {
        String rootDirLoc = null;
        // The "/userHome" launch argument overrides the home directory; a missing or empty value
        // falls back to it.
        rootDirLoc = ArgsHelper.getInstance().getArgValue("/userHome");
        if (StringUtils.isEmpty(rootDirLoc)) {
            rootDirLoc = JavaSystemProps.getInstance().getCurrentUserHomeDir();
        }
        // The check only prints an exception to standard output; the path is still returned and
        // used.
        if (!rootDirLoc.startsWith("/home")) {
            System.out.println(new Exception("rootDirLoc is no starting with \"/home\". Something wrong !!!"));
        }
        final String message = String.format("rootDirLoc = %s", rootDirLoc);
        System.out.println(message);
        return rootDirLoc;
    }

    public AudioDeviceInfo updateAndGetAudioDeviceInfo() throws Throwable {
        return null;
    }

    public void createAudioJackListener() {

    }

    public WsSupportTypeEnum getWsSupportTypeEnum() {
        return WsSupportTypeEnum.WSS;
    }

    public void updateNewScreenOrientationUnderAndrInBackThread() throws Throwable {
    }

    public ISPPlayerProvider getISPPlayerProvider() {
        return SPPlayerProvider.getInstance();
    }

    public void migratePlayerSettingsToNewFolderUnderAndroidAsSafe() {
    }
}
