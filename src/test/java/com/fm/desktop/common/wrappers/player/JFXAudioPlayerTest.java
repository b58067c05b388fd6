/*
 * Drives JFXAudioPlayer with TestCaller's recording listener and generated WAV tones. The first
 * test prepares three local files in turn and checks the completion callback values, the listener
 * calls, and what happens to each previous JavaFX MediaPlayer. With a fade-in on the new track,
 * the old one keeps playing and fades to zero volume; without one, it is stopped. It then repeats
 * fadeOut on the current player and prepares an empty url. The second test serves a tone from a
 * loopback server that delays GET by 4 s and expects the prepare to fail.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.PrepareParams;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.TestCaller;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.media.MediaPlayer;

import static com.fm.desktop.common.wrappers.player.TestMedia.*;
import static org.junit.jupiter.api.Assertions.*;

/** D2: the JavaFX audio player plays a local file, cross-fades to the next one and reports a bad or slow url. */
class JFXAudioPlayerTest {

    @Test
    void playsLocalFileAndFadesOutThePreviousOne(@TempDir File dir) throws Throwable {
        TestCaller caller = TestCaller.start(true);
        caller.registerMain();
        JFXAudioPlayer player = new JFXAudioPlayer();
        player.setListener(caller.recorder(PlayerInterfaces.PlayerListener.class));
        player.setAutoPlay(true);
        List<Boolean> done = new CopyOnWriteArrayList<>();
        try {
            // wavTone writes a tone file into the temp folder; its file URI becomes the source.
            PrepareParams first = params(wavTone(dir, "a.wav", 5).toURI().toString(), 5000);
            first.fadeInDuration = 300;
            player.prepareWithParams(first, done::add);
            // The callback already holds true when prepareWithParams returns, so for a local file,
            // preparing is complete by then.
            assertEquals(List.of(true), done);
            assertTrue(caller.calls.contains("PlayerListener.onLoaded[true]"));
            waitFor("playing", () -> player.getPlayerState() == PlayerInterfaces.PlayerStatePI.STATE_PLAYING);
            waitFor("position to advance", () -> player.getPositionMsec() > 0);

            // playerFtParam holds the current MediaPlayer; keeping a reference lets the test watch
            // the old player after it has been replaced.
            MediaPlayer firstPlayer = player.playerFtParam.getPlayer();
            PrepareParams second = params(wavTone(dir, "b.wav", 5).toURI().toString(), 5000);
            second.fadeInDuration = 300;
            second.fadeOutDuration = 800;
            player.prepareWithParams(second, done::add);
            assertEquals(List.of(true, true), done);
            assertNotSame(firstPlayer, player.playerFtParam.getPlayer());
            // TestCaller.onFx reads the status on the JavaFX thread; just after the switch, the
            // first player must still be playing.
            assertEquals(MediaPlayer.Status.PLAYING, TestCaller.onFx(firstPlayer::getStatus), "still fading, not cut");
            // Ending stopped with volume 0 shows that the fade ran to its end.
            waitFor("first track faded out", () -> TestCaller.onFx(() ->
                    firstPlayer.getStatus() == MediaPlayer.Status.STOPPED && firstPlayer.getVolume() == 0));
            waitFor("second playing", () -> player.isPlaying());

            MediaPlayer secondPlayer = player.playerFtParam.getPlayer();
            PrepareParams third = params(wavTone(dir, "c.wav", 5).toURI().toString(), 5000);
            third.fadeOutDelay = 1000; // with no fade-in the second track is cut at once
            player.prepareWithParams(third, done::add);
            waitFor("second track stopped", () -> TestCaller.onFx(secondPlayer::getStatus) == MediaPlayer.Status.STOPPED);
            MediaPlayer thirdPlayer = player.playerFtParam.getPlayer();
            // fadeOut is called twice with no prepare in between; the 500 ms wait gives both calls
            // time to act.
            player.fadeOut(0, 200);
            player.fadeOut(0, 200); // again, with no prepare between
            Thread.sleep(500);
            assertNotEquals(MediaPlayer.Status.DISPOSED, TestCaller.onFx(thirdPlayer::getStatus), "still the current player");

            // An empty url makes the callback receive false and the listener get an onError whose
            // text mentions empty.
            player.prepareWithParams(params("", 0), done::add);
            assertEquals(List.of(true, true, true, false), done);
            assertTrue(caller.calls.stream().anyMatch(c -> c.startsWith("PlayerListener.onError") && c.contains("empty")));
        } finally {
            player.release();
        }
    }

    @Test
    void aSourceNotReadyWithinThreeSecondsIsReportedAsFailed(@TempDir File dir) throws Throwable {
        TestCaller caller = TestCaller.start(true);
        caller.registerMain();
        // The tone's bytes are read once, so the handler can send them on each request.
        byte[] wav = Files.readAllBytes(wavTone(dir, "slow.wav", 5).toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> { // a slow stream: the data comes after 4 s
            try {
                // Only GET is delayed; any other method, such as a HEAD probe, is answered at
                // once.
                Thread.sleep("GET".equals(exchange.getRequestMethod()) ? 4000 : 0);
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.length);
                exchange.getResponseBody().write(wav);
            } catch (Exception e) {
                // the player is released before the data is sent
            }
            exchange.close();
        });
        server.start();
        JFXAudioPlayer player = new JFXAudioPlayer();
        player.setListener(caller.recorder(PlayerInterfaces.PlayerListener.class));
        List<Boolean> done = new CopyOnWriteArrayList<>();
        try {
            PrepareParams slow = params("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.wav", 5000);
            slow.needToPlayOnline = true;
            player.prepareWithParams(slow, done::add);
            // The callback holds false when prepareWithParams returns, so the player gave up
            // before the 4 s delay ended and reported onError with "not ready in time".
            assertEquals(List.of(false), done);
            assertTrue(caller.calls.stream().anyMatch(c -> c.startsWith("PlayerListener.onError") && c.contains("not ready in time")));
        } finally {
            player.release();
            // stop(0) closes the server at once, without waiting for a handler that may still be
            // sleeping.
            server.stop(0);
        }
    }
}
