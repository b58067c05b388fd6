/*
 * Supplies Windows-specific platform services on top of AbstractPlatformWrapper. File storage,
 * system information and the player factory are built on first request and cached in fields, while
 * a new app version updater is created on every call. The player factory chooses audio and video
 * player implementations from build-configuration values, and both of its methods first call a
 * visual-thread check. The audio jack listener, the settings migration and the orientation update
 * have empty bodies, and rebootSystem only logs.
 */
package com.fm.desktop.common.wrappers.windows;

import com.fm.core.AudioDeviceInfo;
import com.fm.core.FileList;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.enums.AudioPlayerTypeInWin;
import com.fm.core.enums.VideoPlayerTypeInWin;
import com.fm.core.interfaces.IFileStorage;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.providers.SPPlayerProvider;
import com.fm.desktop.common.tools.windows.helpers.AudioDeviceInfoHelper;
import com.fm.desktop.common.wrappers.PlatformAppVersionUpdater;
import com.fm.desktop.common.wrappers.base.AbstractIFileStorage;
import com.fm.desktop.common.wrappers.base.AbstractPlatformSystem;
import com.fm.desktop.common.wrappers.base.AbstractPlatformWrapper;
import com.fm.desktop.common.wrappers.player.JFXAudioPlayer;
import com.fm.desktop.common.wrappers.player.VLCAudioPlayerSP;
import com.fm.desktop.common.wrappers.player.VLCFadelessAudioPlayer;
import com.fm.desktop.common.wrappers.player.VLCVideoPlayerSP;
import com.fm.desktop.common.wrappers.player.VideoPlayer;
import com.fm.desktop.common.wrappers.player.VlcVideoPlayer;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;
import com.fm.lib.platform.Interfaces.IPlayerFactory;
import com.fm.lib.platform.Interfaces.SystemWrapper;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.WsSupportTypeEnum;
import com.fm.libcore4all.core.interfaces.VisualUtils;

import java.io.File;

public class WindowsPlatformWrapper extends AbstractPlatformWrapper {
    private static final String TAG = WindowsPlatformWrapper.class.getSimpleName();

    private IFileStorage fileStorage = null;
    private IPlayerFactory iPlayerFactory = null;
    private SystemWrapper systemWrapper = null;

    public WindowsPlatformWrapper(boolean showGui) {
        super(showGui);
    }

    @Override
    public void rebootSystem(AppCloseSource appCloseSource) {
        try {
            // Only writes a log entry; the catch logs any exception raised while doing so.
            getAppLogger().info(TAG, "Start command reboot system !!!");
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "Could not reboot", ex);
        }
    }

    @Override
    public boolean supportsStreaming() {
        return true;
    }

    @Override
    public AudioDeviceInfo getAudioDeviceInfo() {
        // Returns the cached device info without refreshing it; updateAndGetAudioDeviceInfo
        // refreshes it first.
        return AudioDeviceInfoHelper.getAudioDeviceInfoCache();
    }

    @Override
    public VisualUtils getVisualUtils() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    @Override
    public void createAudioJackListener() {
    }

    @Override
    public SystemWrapper getSystem() {
        if (systemWrapper == null) {
            systemWrapper = new AbstractPlatformSystem() {
                @Override
                public String getOsInfo() {
                    // Reports the value of getOsVersion as the OS information.
                    return getOsVersion();
                }
            };
        }
        return systemWrapper;
    }

    @Override
    public IFileStorage getFileStorage() {
        if (fileStorage == null) {
            fileStorage = new AbstractIFileStorage() {
                @Override
                protected File getPlatformRootDirectory() {
                    // The first internal directory is the platform root; a null or empty list
                    // throws instead of returning null.
                    FileList disks = getInternalDirs();
                    if (disks != null && !disks.isEmpty()) {
                        return disks.get(0);
                    }
                    throw new RuntimeException("getRootDirectory(): no disks found");
                }
            };
        }
        return fileStorage;
    }

    @Override
    public IPlayerFactory getPlayerFactory() {
        if (iPlayerFactory == null) {
            iPlayerFactory = new IPlayerFactory() {

                @Override
                public PlayerInterfaces.Player createAudioPlayer() throws Throwable {
                    // Runs before any player is built, so the thread is checked first.
                    ThreadType.checkNoVisualThread();

                    PlayerInterfaces.Player result = null;
                    AudioPlayerTypeInWin audioPlayerTypeInWin = getBuildConfigHelper().getAudioPlayerTypeInWin();
                    // A type that matches no branch leaves result null, and null is returned, so
                    // callers must handle a missing player.
                    if (audioPlayerTypeInWin == AudioPlayerTypeInWin.VLC_PLAYER_SEPAR_THREADS) {
                        result = new VLCAudioPlayerSP();
                    } else if (audioPlayerTypeInWin == AudioPlayerTypeInWin.VLC_FADELESS_AUDIO_PLAYER) {
                        result = new VLCFadelessAudioPlayer();
                    } else if (audioPlayerTypeInWin == AudioPlayerTypeInWin.JFX_AUDIO_PLAYER) {
                        result = new JFXAudioPlayer();
                    }
                    return result;
                }

                @Override
                public PlayerInterfaces.Player createVideoPlayer() throws Throwable {
                    ThreadType.checkNoVisualThread();

                    PlayerInterfaces.Player result = null;
                    VideoPlayerTypeInWin videoPlayerTypeInWin = getBuildConfigHelper().getVideoPlayerTypeInWin();
                    // Each of the first two matching branches builds a new player on every call.
                    if (videoPlayerTypeInWin == VideoPlayerTypeInWin.VLC_VIDEO_PLAYER_SEPAR_THREADS) {
                        result = new VLCVideoPlayerSP();
                    } else if (videoPlayerTypeInWin == VideoPlayerTypeInWin.JFX_VIDEO_PLAYER) {
                        result = new VideoPlayer();
                    } else if (videoPlayerTypeInWin == VideoPlayerTypeInWin.VLC_VIDEO_PLAYER_IN_SERVER_PROCESS) {
                        // Unlike the other branches, this player comes from
                        // VlcVideoPlayer.getInstance() rather than a constructor.
                        result = VlcVideoPlayer.getInstance();
                    }

                    return result;
                }
            };
        }
        return iPlayerFactory;
    }

    @Override
    public AppVersionUpdater getAppVersionUpdater() {
        // Not cached: each call returns a new updater.
        return new PlatformAppVersionUpdater();
    }

    @Override
    public AudioDeviceInfo updateAndGetAudioDeviceInfo() throws Throwable {
        // Refreshes the cache first, so the value returned reflects the update just made.
        AudioDeviceInfoHelper.updateAudioDeviceInfo();
        return AudioDeviceInfoHelper.getAudioDeviceInfoCache();
    }

    @Override
    public WsSupportTypeEnum getWsSupportTypeEnum() {
        // This platform reports the WSS WebSocket support type.
        return WsSupportTypeEnum.WSS;
    }

    @Override
    public void migratePlayerSettingsToNewFolderUnderAndroidAsSafe() {

    }

    @Override
    public ISPPlayerProvider getISPPlayerProvider() {
        return SPPlayerProvider.getInstance();
    }

    @Override
    public void updateNewScreenOrientationUnderAndrInBackThread() throws Throwable {

    }
}
