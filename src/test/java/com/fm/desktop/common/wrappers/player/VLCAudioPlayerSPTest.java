package com.fm.desktop.common.wrappers.player;

import com.fm.core.PlayersHolder;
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
        SPPlayersTestSupport.prepareAndControl(player, track.getAbsolutePath());
        assertEquals(1, PlayersHolder.getInstance().getActivePlayersSizeByType(true));

        player.release();
        assertFalse(player.isReady());
        assertEquals(2, PlayersHolder.getInstance().getActivePlayersSizeByType(true));
    }
}
