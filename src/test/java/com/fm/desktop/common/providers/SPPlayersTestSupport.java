package com.fm.desktop.common.providers;

import com.fm.core.BuildConfigHelper;
import com.fm.desktop.common.TestCaller;
import com.fm.lib.config.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The caller's start with the build settings selecting the separate-process players, the player
 * ports' range moved to a free place, and the end of every player process started.
 */
public final class SPPlayersTestSupport {

    private SPPlayersTestSupport() {
    }

    public static TestCaller startWithSPPlayers(boolean audio, boolean video) throws Exception {
        TestCaller caller = TestCaller.start(true);
        caller.registerMain();
        BuildConfigHelper.setSetting("audioPlayerTypeInLinux", audio ? "VLC_PLAYER_SEPAR_THREADS" : "VLC_FADELESS_AUDIO_PLAYER");
        BuildConfigHelper.setSetting("videoPlayerTypeInLinux", video ? "VLC_VIDEO_PLAYER_SEPAR_THREADS" : "JFX_VIDEO_PLAYER");
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Config.getInstance().params.start_working_port = socket.getLocalPort();
        }
        return caller;
    }

    /** Ends the player processes as the application does on close, and checks none is left. */
    public static void endAllPlayerProcesses() throws Exception {
        SPPlayerProvider.getInstance().closeAllPlayerProcessesForceAsSafe();
        List<ProcessHandle> left = ProcessHandle.current().descendants().collect(Collectors.toList());
        try {
            for (ProcessHandle process : left) {
                process.onExit().get(10, TimeUnit.SECONDS);
            }
        } finally {
            left.forEach(ProcessHandle::destroyForcibly);
        }
        assertEquals(0, ProcessHandle.current().descendants().count());
    }
}
