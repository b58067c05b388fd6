/*
 * Tests the in-process libVLC audio player with real tone files. A TestCaller recorder serves as
 * the listener. An anonymous subclass keeps every VlcAudioPlayerFtParam the player creates, so the
 * tests can read the vlcj MediaPlayer's volume and status. The first test chains three prepares on
 * one player: a WAV that fades in, a second WAV whose readiness waits for the first track's
 * fade-out, and an empty url that must fail. The second test turns on streaming mode on a free
 * port and polls that port until it serves a transport stream packet.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.PrepareParams;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.core.VlcAudioPlayerFtParam;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.caprica.vlcj.player.base.MediaPlayer;

import static com.fm.desktop.common.wrappers.player.TestMedia.*;
import static org.junit.jupiter.api.Assertions.*;

/** D3: the in-process libVLC audio player plays with fades, and in streaming mode serves the track on loopback. */
class VLCFadelessAudioPlayerTest {

    private static TestCaller caller;
    @TempDir
    static File dir;

    @BeforeAll
    static void startCaller() throws Throwable {
        // Started once for the whole class, so calls collects entries from both tests; the
        // assertions only search it with contains or anyMatch.
        caller = TestCaller.start(true);
        caller.registerMain();
        PlatformProvider.getPlatformTools().init();
    }

    /** The player with each libVLC player it makes kept aside, to read their volume and state. */
    private static VLCFadelessAudioPlayer newPlayer(List<VlcAudioPlayerFtParam> made) {
        VLCFadelessAudioPlayer player = new VLCFadelessAudioPlayer() {
            @Override
            protected VlcAudioPlayerFtParam createVlcAudioPlayerFtParam(PrepareParams params, RunnableWithParam<Boolean> done) {
                // The super call builds the player as usual; the override only records the result
                // in the list the test passed in.
                VlcAudioPlayerFtParam result = super.createVlcAudioPlayerFtParam(params, done);
                made.add(result);
                return result;
            }
        };
        player.setListener(caller.recorder(PlayerInterfaces.PlayerListener.class));
        player.setAutoPlay(true);
        return player;
    }

    @Test
    void playsWithFadeInAndFadesOutThePreviousTrack() throws Throwable {
        List<VlcAudioPlayerFtParam> made = new CopyOnWriteArrayList<>();
        List<Boolean> done = new CopyOnWriteArrayList<>();
        VLCFadelessAudioPlayer player = newPlayer(made);
        try {
            PrepareParams first = params(wavTone(dir, "a.wav", 6).getAbsolutePath(), 6000);
            first.fadeInDuration = 1500;
            player.prepareWithParams(first, done::add);
            // The callback has already received true when the first prepare returns.
            assertEquals(List.of(true), done);
            assertTrue(caller.calls.contains("PlayerListener.onLoaded[true]"));
            // The most recent entry belongs to the track that was just prepared.
            MediaPlayer firstVlc = made.get(made.size() - 1).getPlayer().mediaPlayer();
            // With fadeInDuration 1500, the volume read right after prepare is still below the
            // full 100.
            assertTrue(firstVlc.audio().volume() < 100, "fade-in starts low: " + firstVlc.audio().volume());
            waitFor("playing", () -> player.getPlayerState() == PlayerInterfaces.PlayerStatePI.STATE_PLAYING);
            waitFor("fade-in to full volume", () -> firstVlc.audio().volume() == 100);
            // Read once; the wait below needs a strictly larger position, which shows that
            // playback moves.
            long position = player.getPositionMsec();
            waitFor("position to advance", () -> player.getPositionMsec() > position);

            PrepareParams second = params(wavTone(dir, "b.wav", 3).getAbsolutePath(), 3000);
            second.fadeOutDuration = 1000;
            player.prepareWithParams(second, done::add);
            // fadeOutDuration on the new params sets how long the previous track fades: this
            // prepare returns while that 1000 ms fade runs, and its callback comes only after the
            // fade.
            assertEquals(1, done.size(), "the new track is ready only when the fade-out has ended");
            waitFor("second track ready", () -> done.size() == 2);
            assertEquals(true, done.get(1));
            // By the time the second callback fires, the first player is at volume 1 or below and
            // no longer playing.
            assertTrue(firstVlc.audio().volume() <= 1, "faded out to the minimum: " + firstVlc.audio().volume());
            assertFalse(firstVlc.status().isPlaying());
            waitFor("second playing", player::isPlaying);
            player.fadeOut(0, 200);
            // Two fade-outs in a row must leave the current track's player unreleased, as the next
            // assertion checks.
            player.fadeOut(0, 200); // again, with no prepare between
            assertFalse(made.get(made.size() - 1).isReleased(), "the second track's player is still the current one");

            // An empty url with duration 0 fails: the callback gets false, and the listener's
            // onError call mentions empty.
            player.prepareWithParams(params("", 0), done::add);
            assertEquals(List.of(true, true, false), done);
            assertTrue(caller.calls.stream().anyMatch(c -> c.startsWith("PlayerListener.onError") && c.contains("empty")));
        } finally {
            player.release();
        }
    }

    @Test
    void streamingModeServesTheTrackOnLoopback() throws Throwable {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the player can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Config.getInstance().params.streaming_mode = true;
        Config.getInstance().params.streaming_port = String.valueOf(port);
        List<Boolean> done = new CopyOnWriteArrayList<>();
        VLCFadelessAudioPlayer player = newPlayer(new CopyOnWriteArrayList<>());
        try {
            player.prepareWithParams(params(mp3(dir, "s.mp3", 6).getAbsolutePath(), 6000), done::add);
            assertEquals(List.of(true), done);
            byte[] head = new byte[188];
            waitFor("a TS packet from the stream", () -> {
                URLConnection connection = new URL("http://127.0.0.1:" + port + "/").openConnection();
                connection.setReadTimeout(2000);
                try (InputStream in = connection.getInputStream()) {
                    // MPEG transport stream packets are 188 bytes long and start with the sync
                    // byte 0x47, so one full packet header shows the stream is up.
                    return in.readNBytes(head, 0, head.length) == head.length && head[0] == 0x47;
                } catch (IOException notYet) {
                    return false;
                }
            });
        } finally {
            player.release();
            // streaming_mode is global config, so it is switched back off for tests that run
            // later; streaming_port is left as it was set.
            Config.getInstance().params.streaming_mode = false;
        }
    }
}
