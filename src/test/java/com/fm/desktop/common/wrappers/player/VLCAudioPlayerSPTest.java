package com.fm.desktop.common.wrappers.player;

import com.fm.core.MediaSegment;
import com.fm.core.PlayersHolder;
import com.fm.core.PrepareParams;
import com.fm.core.interfaces.PlayerInterfaces.PlayerStatePI;
import com.fm.desktop.common.providers.SPPlayerProvider;
import com.fm.desktop.common.providers.SPPlayersTestSupport;
import com.fm.lib.config.Config;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** F3: audio through a player process, with the fades engine and with the streaming engine. */
class VLCAudioPlayerSPTest {

    @TempDir
    static File tempDir;
    private static File track;

    @BeforeAll
    static void start() throws Throwable {
        SPPlayersTestSupport.startWithSPPlayers(true, false);
        SPPlayerProvider.getInstance().init();
        track = new File(tempDir, "track.wav");
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000), AudioFileFormat.Type.WAVE, track);
    }

    @AfterAll
    static void end() throws Exception {
        SPPlayersTestSupport.endAllPlayerProcesses();
    }

    @ParameterizedTest(name = "streaming = {0}")
    @ValueSource(booleans = {false, true})
    void commandsReachTheProcessAndItsStateComesBack(boolean streaming) throws Throwable {
        Config.getInstance().params.streaming_mode = streaming;
        VLCAudioPlayerSP player = new VLCAudioPlayerSP();
        PrepareParams params = new PrepareParams();
        params.url = track.getAbsolutePath();
        params.mediaSegments = List.of(new MediaSegment(params.url, 0, 60000));
        CompletableFuture<Boolean> prepared = new CompletableFuture<>();
        player.prepareWithParams(params, prepared::complete);

        assertTrue(prepared.get(10, TimeUnit.SECONDS));
        assertEquals(60000, player.getDurationMsec());
        assertEquals(1, PlayersHolder.getInstance().getActivePlayersSizeByType(true));
        player.play();
        await(() -> player.getPlayerState() == PlayerStatePI.STATE_PLAYING && player.getPositionMsec() > 200);
        player.pause();
        await(() -> player.getPlayerState() == PlayerStatePI.STATE_PAUSED);
        player.seek(30000);
        await(() -> player.getPositionMsec() == 30000);

        player.release();
        assertFalse(player.isReady());
        assertEquals(2, PlayersHolder.getInstance().getActivePlayersSizeByType(true));
    }

    interface Check {
        boolean passes() throws Throwable;
    }

    /** Polls the player until the check passes (the player reuses a process's answer for 600 ms). */
    static void await(Check check) throws Throwable {
        long deadline = System.currentTimeMillis() + 10000;
        while (!check.passes()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
