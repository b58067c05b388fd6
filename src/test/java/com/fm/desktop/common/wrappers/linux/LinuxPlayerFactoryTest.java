/*
 * Sets the Linux audio and video player build settings one value at a time and checks that the
 * factory returns exactly the mapped class for each, three audio and two video. It then checks
 * that this JVM has no child processes. Every created player is released in finally, even when a
 * check fails.
 */
package com.fm.desktop.common.wrappers.linux;

import com.fm.core.BuildConfigHelper;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.desktop.common.wrappers.player.JFXAudioPlayer;
import com.fm.desktop.common.wrappers.player.VLCAudioPlayerSP;
import com.fm.desktop.common.wrappers.player.VLCFadelessAudioPlayer;
import com.fm.desktop.common.wrappers.player.VLCVideoPlayerSP;
import com.fm.desktop.common.wrappers.player.VideoPlayer;
import com.fm.lib.platform.Interfaces.IPlayerFactory;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** D1: the player factory makes the player class each build setting names, and starts no process for it. */
class LinuxPlayerFactoryTest {

    @Test
    void factoryMakesThePlayerTypeTheBuildSettingNames() throws Throwable {
        TestCaller.start(true);
        // init runs before any player is made, which unpacks libVLC as the platform-tools test
        // shows.
        PlatformProvider.getPlatformTools().init();
        IPlayerFactory factory = PlatformProvider.getPlatformWrapper().getPlayerFactory();
        List<PlayerInterfaces.Player> made = new ArrayList<>();
        try {
            // Each row pairs a setting value with its expected class. The same factory instance
            // yields a different class after each setting change, so the setting is read on every
            // create call.
            Object[][] audio = {{"VLC_PLAYER_SEPAR_THREADS", VLCAudioPlayerSP.class},
                    {"VLC_FADELESS_AUDIO_PLAYER", VLCFadelessAudioPlayer.class}, {"JFX_AUDIO_PLAYER", JFXAudioPlayer.class}};
            for (Object[] c : audio) {
                BuildConfigHelper.setSetting("audioPlayerTypeInLinux", (String) c[0]);
                made.add(factory.createAudioPlayer());
                // assertSame on the Class object means a subclass of the expected player would
                // also fail.
                assertSame(c[1], made.get(made.size() - 1).getClass(), (String) c[0]);
            }
            Object[][] video = {{"VLC_VIDEO_PLAYER_SEPAR_THREADS", VLCVideoPlayerSP.class}, {"JFX_VIDEO_PLAYER", VideoPlayer.class}};
            for (Object[] c : video) {
                BuildConfigHelper.setSetting("videoPlayerTypeInLinux", (String) c[0]);
                made.add(factory.createVideoPlayer());
                assertSame(c[1], made.get(made.size() - 1).getClass(), (String) c[0]);
            }
            // children() counts only direct child processes of this JVM.
            assertEquals(0, ProcessHandle.current().children().count(), "creating a player starts no process");
        } finally {
            for (PlayerInterfaces.Player p : made) {
                p.release();
            }
        }
    }
}
