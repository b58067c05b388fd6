/*
 * Shared steps for tests of separate-process players. One starts a GUI caller with the player
 * types and a free base port chosen. Others drive a player through prepare, play, pause and seek,
 * run one round of the pool check, and end all player processes. Each player step makes a call and
 * then polls with await until the process's answer shows, because the calls themselves don't wait
 * for it.
 */
package com.fm.desktop.common.providers;

import com.fm.core.BuildConfigHelper;
import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.core.interfaces.PlayerInterfaces.Player;
import com.fm.core.interfaces.PlayerInterfaces.PlayerStatePI;
import com.fm.desktop.common.TestCaller;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The caller's start with the build settings selecting the separate-process players, the player
 * ports' range moved to a free place, and the end of every player process started.
 */
public final class SPPlayersTestSupport {

    private SPPlayersTestSupport() {
    }

    /**
     * Starts and registers a GUI caller, then sets the Linux audio and video player types from the
     * two flags; false chooses the other named type for that medium.
     */
    public static TestCaller startWithSPPlayers(boolean audio, boolean video) throws Exception {
        TestCaller caller = TestCaller.start(true);
        caller.registerMain();
        BuildConfigHelper.setSetting("audioPlayerTypeInLinux", audio ? "VLC_PLAYER_SEPAR_THREADS" : "VLC_FADELESS_AUDIO_PLAYER");
        BuildConfigHelper.setSetting("videoPlayerTypeInLinux", video ? "VLC_VIDEO_PLAYER_SEPAR_THREADS" : "JFX_VIDEO_PLAYER");
        // Binding port 0 on loopback lets the OS pick a free port; the socket is closed and its
        // number becomes the start of the players' port range.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Config.getInstance().params.start_working_port = socket.getLocalPort();
        }
        return caller;
    }

    /** Ends the player processes as the application does on close, and checks none is left. */
    public static void endAllPlayerProcesses() throws Exception {
        SPPlayerProvider.getInstance().closeAllPlayerProcessesForceAsSafe();
        // Taken after the close request, so each descendant process still listed is awaited for up
        // to 10 s.
        List<ProcessHandle> left = ProcessHandle.current().descendants().collect(Collectors.toList());
        try {
            for (ProcessHandle process : left) {
                // A timeout throws out of the loop, and the finally block still kills every listed
                // process.
                process.onExit().get(10, TimeUnit.SECONDS);
            }
        } finally {
            // Runs whether or not a wait timed out, so no listed process outlives the test.
            left.forEach(ProcessHandle::destroyForcibly);
        }
        // Fails if any descendant remains, including one started after the list was taken.
        assertEquals(0, ProcessHandle.current().descendants().count());
    }

    /**
     * Prepares a one-minute track at url, then plays, pauses and seeks it to 30 s, each step as the
     * player process answers.
     */
    public static void prepareAndControl(Player player, String url) throws Throwable {
        prepare(player, url);
        // The duration comes from the single 60000 ms segment set in prepare.
        assertEquals(60000, player.getDurationMsec());
        player.play();
        // Playing counts only once the position has passed 200 ms, so the process is really
        // advancing.
        await(() -> player.getPlayerState() == PlayerStatePI.STATE_PLAYING && player.getPositionMsec() > 200);
        player.pause();
        await(() -> player.getPlayerState() == PlayerStatePI.STATE_PAUSED);
        player.seek(30000);
        // Exactly 30000 ms is required, so the paused player must not move after the seek.
        await(() -> player.getPositionMsec() == 30000);
    }

    /** One round of the pool's check, as the application's background task runs it. */
    public static boolean startNewPlayersIfNeed() throws Throwable {
        // A breaker that never stops the round and sleeps only 50 ms wherever the pool check
        // pauses.
        return SPPlayerProvider.getInstance().startNewPlayerIfNeed(new ThreadSleepBreaker() {
            public void throwHandledStopThreadExceptionIfNecessary() {
            }

            public void sleepForStandardInterval() throws InterruptedException {
                Thread.sleep(50);
            }
        });
    }

    /** Prepares a one-minute track at url and checks that the player process reported it prepared. */
    public static void prepare(Player player, String url) throws Throwable {
        PrepareParams params = new PrepareParams();
        params.url = url;
        // One segment covering the url from 0 to 60000 ms.
        params.mediaSegments = List.of(new MediaSegment(params.url, 0, 60000));
        CompletableFuture<Boolean> prepared = new CompletableFuture<>();
        // The callback completes the future with the prepare result; false, or no answer within 10
        // s, fails.
        player.prepareWithParams(params, prepared::complete);
        assertTrue(prepared.get(10, TimeUnit.SECONDS));
    }

    /**
     * A condition that may throw, so player calls can be used inside await.
     */
    public interface Check {
        boolean passes() throws Throwable;
    }

    /** Polls the player until the check passes (the player reuses a process's answer for 600 ms). */
    public static void await(Check check) throws Throwable {
        // Checks every 50 ms; once 10 s have passed, the next failed check fails the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!check.passes()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
