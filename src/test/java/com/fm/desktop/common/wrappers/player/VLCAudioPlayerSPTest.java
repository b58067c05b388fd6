package com.fm.desktop.common.wrappers.player;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.PlayersHolder;
import com.fm.core.interfaces.PlayerInterfaces.PlayerStatePI;
import com.fm.desktop.common.providers.SPPlayerProvider;
import com.fm.desktop.common.providers.SPPlayersTestSupport;
import com.fm.lib.config.Config;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * F3: audio through a player process, with the fades engine and with the streaming engine. The
 * ip_address setting names another loopback address: the processes serve there and the batches reach them.
 */
class VLCAudioPlayerSPTest {

    @TempDir
    static File tempDir;
    private static File track;

    @BeforeAll
    static void start() throws Throwable {
        SPPlayersTestSupport.startWithSPPlayers(true, false);
        // Set before the provider's init; the first test expects this value as
        // hostForClientWebServer in the process's spOptions.json.
        Config.getInstance().params.ip_address = "127.0.0.2";
        SPPlayerProvider.getInstance().init();
        track = new File(tempDir, "track.wav");
        // 8000 Hz, 16-bit, mono, signed, little-endian. The 16000 zero bytes are 8000 two-byte
        // frames, so the file is one second of silence.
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
        // A global setting that stays set after the test; the other test sets its own value.
        Config.getInstance().params.streaming_mode = streaming;
        VLCAudioPlayerSP player = new VLCAudioPlayerSP();
        SPPlayersTestSupport.prepareAndControl(player, track.getAbsolutePath());
        assertEquals(1, PlayersHolder.getInstance().getActivePlayersSizeByType(true));
        JsonNode options = new ObjectMapper().readTree(new File(Config.getAppFolder(), "spplayers/playerProcAudio_1/spOptions.json"));
        assertEquals("127.0.0.2", options.path("hostForClientWebServer").asText());
        // Only opens and closes a connection, proving that something listens on that host and
        // port; a refused connection throws and fails the test.
        new Socket("127.0.0.2", options.path("portForClientWebServer").asInt()).close();

        VLCAudioPlayerSP second = new VLCAudioPlayerSP();
        SPPlayersTestSupport.prepare(second, track.getAbsolutePath()); // takes the last free process
        VLCAudioPlayerSP third = new VLCAudioPlayerSP();
        List<Boolean> done = new ArrayList<>();
        // With no free process left, the callback has already received false when
        // prepareWithParams returns, which is why the list is checked straight away.
        third.prepareWithParams(TestMedia.params(track.getAbsolutePath(), 1000), done::add);
        assertEquals(List.of(false), done);
        second.release();
        third.release();

        player.release();
        assertFalse(player.isReady());
        assertEquals(2, PlayersHolder.getInstance().getActivePlayersSizeByType(true));
    }

    @Test
    void streamingEngineFreesThePreviousProcessAndFadesOutThePlayingOne() throws Throwable {
        Config.getInstance().params.streaming_mode = true;
        VLCAudioPlayerSP player = new VLCAudioPlayerSP();
        // The count stays at 1 across three prepares of the same player; this is how the test
        // shows that the previous track's process is given back.
        for (int i = 0; i < 3; i++) {
            SPPlayersTestSupport.prepare(player, track.getAbsolutePath());
            assertEquals(1, PlayersHolder.getInstance().getActivePlayersSizeByType(true), "track " + i);
        }
        player.play();
        SPPlayersTestSupport.await(() -> player.getPlayerState() == PlayerStatePI.STATE_PLAYING);

        // The test then waits for STATE_PLAYING_FINISHED and expects the count to be unchanged at
        // 1.
        player.fadeOut(0, 200);
        SPPlayersTestSupport.await(() -> player.getPlayerState() == PlayerStatePI.STATE_PLAYING_FINISHED);
        assertEquals(1, PlayersHolder.getInstance().getActivePlayersSizeByType(true));
        player.release();
    }
}
