/*
 * Tests the video player that works through a separate player process, and reads that process's
 * state back over HTTP. Setup starts the app with video processes and keeps the TestCaller so the
 * test can move the main stage. The single test prepares a player, shows that a second player
 * finds no free process, and carries the main window's position, size and front state to the
 * process's window. It then switches to a second clip and checks the fade across the two
 * processes. The private helpers post a GET_CURRENT_STATE batch to the port and path named in a
 * process's spOptions.json.
 */
package com.fm.desktop.common.wrappers.player;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.PlayersHolder;
import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.providers.SPPlayerProvider;
import com.fm.desktop.common.providers.SPPlayersTestSupport;
import com.fm.lib.config.Config;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * F4: video through a player process, the main window's state carried to the player's window, and a
 * switch to the next clip that fades the previous one out and the next one's window in.
 */
class VLCVideoPlayerSPTest {

    private static TestCaller caller;

    @BeforeAll
    static void start() throws Throwable {
        caller = SPPlayersTestSupport.startWithSPPlayers(false, true);
        SPPlayerProvider.getInstance().init();
    }

    @AfterAll
    static void end() throws Exception {
        SPPlayersTestSupport.endAllPlayerProcesses();
    }

    @Test
    void commandsAndWindowStateReachTheProcess(@TempDir File tempDir) throws Throwable {
        VLCVideoPlayerSP player = new VLCVideoPlayerSP();
        // The file is created empty; nothing in this test reads its content.
        SPPlayersTestSupport.prepareAndControl(player, Files.createFile(tempDir.toPath().resolve("clip.mp4")).toString());
        // The count reads 0 while this player holds a process and 2 after it is released at the
        // end.
        assertEquals(0, PlayersHolder.getInstance().getActivePlayersSizeByType(false));
        VLCVideoPlayerSP other = new VLCVideoPlayerSP(); // no free process is left for it
        List<Boolean> done = new ArrayList<>();
        other.prepareWithParams(TestMedia.params(tempDir.toPath().resolve("clip.mp4").toString(), 1000), done::add);
        // false reaches the callback before prepareWithParams returns.
        assertEquals(List.of(false), done);
        other.release();

        // Stage setters run on the JavaFX thread through onFx; the process must then report 40,
        // 50, 320 and 200 as x, y, width and height.
        TestCaller.onFx(() -> {
            caller.mainStage.setX(40);
            caller.mainStage.setY(50);
            caller.mainStage.setWidth(320);
            caller.mainStage.setHeight(200);
            return null;
        });
        player.toFrontFtIconifiedFalse(false);
        JsonNode window = askProcessState();
        assertTrue(window.path("visible").asBoolean());
        assertTrue(window.path("onFront").asBoolean());
        assertEquals(List.of(40.0, 50.0, 320.0, 200.0), List.of(window.path("x").asDouble(), window.path("y").asDouble(),
                window.path("width").asDouble(), window.path("height").asDouble()));
        player.toBackFtIconifiedTrue(false);
        window = askProcessState();
        assertFalse(window.path("visible").asBoolean());
        assertFalse(window.path("onFront").asBoolean());

        player.play();
        // The next clip needs a second process, which is then queried as playerProcVideo_2.
        assertTrue(SPPlayersTestSupport.startNewPlayersIfNeed()); // a free process for the next clip
        SPPlayersTestSupport.prepare(player, Files.createFile(tempDir.toPath().resolve("next.mp4")).toString());
        // Read right after prepare, while the new window's fade-in is still under way, so its
        // opacity is below 1.
        assertTrue(askProcessState("playerProcVideo_2").path("opacity").asDouble() < 1, "the next clip's window fades in");
        // The first process is polled until its libVLC state reads libvlc_Stopped.
        SPPlayersTestSupport.await(() -> askProcessState().path("libVlcState").asText().equals("libvlc_Stopped")); // the previous one faded out

        player.release();
        assertEquals(2, PlayersHolder.getInstance().getActivePlayersSizeByType(false));
    }

    private static JsonNode askProcessState() throws Exception {
        return askProcessState("playerProcVideo_1");
    }

    /** The video process's own answer to a state request, on the port its spOptions.json names. */
    private static JsonNode askProcessState(String playerProcessName) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode options = mapper.readTree(new File(Config.getAppFolder(), "spplayers/" + playerProcessName + "/spOptions.json"));
        // The multi-argument URI constructor puts together scheme, loopback host, port and path,
        // with no user info, query or fragment.
        URI uri = new URI("http", null, InetAddress.getLoopbackAddress().getHostAddress(), options.path("portForClientWebServer").asInt(),
                options.path("rendererPathForCmdByServerHandler").asText(), null, null);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .POST(HttpRequest.BodyPublishers.ofString("[{\"cmdId\":0,\"commandType\":\"GET_CURRENT_STATE\"}]")).build();
        // A new HttpClient for each call; send blocks until the whole body arrives as a string,
        // which is parsed as the state.
        return mapper.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
