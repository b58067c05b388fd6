/*
 * Exercises the pool of separate-process players through SPPlayerProvider, with a GUI caller whose
 * build settings choose separate-process audio and video players. The tests share one caller and
 * one pool. The first starts the pool, kills a player and lets one round of the pool check replace
 * it. The second plants a dead player's folder and checks log collection, zipping and debug
 * output. The third feeds commands as if sent by players and checks the calls recorded on the
 * caller. Every player process is ended after all tests.
 */
package com.fm.desktop.common.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.PlayerProcessState;
import com.fm.core.PlayersHolder;
import com.fm.core.SetTrackPositionForServerCmdParam;
import com.fm.core.enums.InterProcessCommandType;
import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.helpers.ArgsHelper;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** F1, F2, G1: the pool of player processes, their logs, and the commands they send back. */
class SPPlayerProviderTest {

    private static TestCaller caller;
    private static File spPlayers;

    @BeforeAll
    static void start() throws Exception {
        // Audio and video both use separate processes; the application folder is then moved under
        // a path containing a space.
        caller = SPPlayersTestSupport.startWithSPPlayers(true, true);
        // The application folder's path has a space, as a user or install folder name may.
        ArgsHelper.getInstance().parseArgs(new String[]{ArgsHelper.ARG_ROOTDIR + "=" + new File(caller.rootDir, "fm root")});
        // Read after the root dir is set, so it points under "fm root".
        spPlayers = new File(Config.getAppFolder(), "spplayers");
    }

    @AfterAll
    static void end() throws Exception {
        SPPlayersTestSupport.endAllPlayerProcesses();
    }

    @Test
    void poolStartsRegistersAndReplacesADeadPlayer() throws Throwable {
        SPPlayerProvider provider = SPPlayerProvider.getInstance();
        provider.init();

        // init must unpack the player jar into the application folder.
        assertTrue(new File(Config.getAppFolder(), "spplayer_source/audioSrc/vlcAudioPlayerHeadless-1.0-SNAPSHOT.jar").isFile());
        int port = new ObjectMapper().readTree(new File(spPlayers, "playerProcAudio_1/spOptions.json")).path("portForClientWebServer").asInt();
        int minPort = Config.getInstance().getStartWorkingPort30Count();
        // Each player's port must lie within the 31 ports from the configured start, for example
        // 40000 to 40030.
        assertTrue(port >= minPort && port <= minPort + 30, "port " + port);
        assertTrue(spPlayers.getPath().contains(" "), spPlayers.getPath());
        PlayersHolder holder = PlayersHolder.getInstance();
        PlayerProcessState first = holder.getFirstFreePlayerByType(null, true); // it answered: active now
        assertEquals("playerProcAudio_1", first.getPlayerProcessStateDescr().getPlayerProcessName());
        // Two active players of the type that playerProcAudio_1 belongs to, one of the other type.
        assertEquals(2, holder.getActivePlayersSizeByType(true));
        assertEquals(1, holder.getActivePlayersSizeByType(false));

        // Killing the process and waiting for it makes the next pool check see a dead player.
        first.getChildProcess().destroyForcibly().waitFor();
        // One round replaces the dead player: the count is back to two, its folder is gone, and
        // its logs are zipped into spPlayersDeadLogs under a name ending with its process name.
        assertTrue(SPPlayersTestSupport.startNewPlayersIfNeed());

        assertEquals(2, holder.getActivePlayersSizeByType(true));
        assertFalse(new File(spPlayers, "playerProcAudio_1").exists());
        String[] deadLogs = Config.getLogDir("spPlayersDeadLogs").list();
        assertTrue(Arrays.stream(deadLogs).anyMatch(name -> name.endsWith("_playerProcAudio_1.zip")), Arrays.toString(deadLogs));
    }

    @Test
    void playerLogsCollectedDeadFolderZippedDebugInfoWritten(@TempDir File target) throws Throwable {
        SPPlayerProvider provider = SPPlayerProvider.getInstance();
        provider.init(); // does nothing when the pool is up already
        File dead = new File(spPlayers, "playerProcAudio_99");
        // A folder for a player with no running process, holding one log, so the later steps have
        // something to collect and zip.
        Files.createDirectories(dead.toPath().resolve("sp.logs"));
        Files.writeString(dead.toPath().resolve("sp.logs/player.log"), "a player that is gone");

        // Every folder under spplayers, live or dead, must have its player.log copied under the
        // target's spplayers folder.
        provider.collectLogsBySPPlayers(target.getAbsolutePath());
        for (String name : spPlayers.list()) {
            assertTrue(new File(target, "spplayers/" + name + "/player.log").isFile(), name);
        }

        // Folders with no active player are zipped into spPlayersDeadLogs with their inner paths
        // kept, then deleted.
        SPAudioPlayerProvider.deleteFolderForNoActivePlayers(spPlayers.toPath());
        assertFalse(dead.exists());
        File[] zips = Config.getLogDir("spPlayersDeadLogs").listFiles((dir, name) -> name.endsWith("_playerProcAudio_99.zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertNotNull(zip.getEntry("sp.logs/player.log"));
        }
        // Only the three live players' folders remain.
        assertEquals(3, spPlayers.list().length);

        // A recording logger catches the call, and each remaining process name must appear in it
        // as a JSON field.
        provider.writeDebugInfoAboutPlayersToLog(caller.recorder(IAppLogger.class));
        // reduce keeps the last matching call, so an earlier line from the same method isn't the
        // one checked.
        String logged = caller.calls.stream().filter(call -> call.contains("writeDebugInfoAboutPlayersToLog")).reduce((a, b) -> b).orElseThrow();
        for (String name : spPlayers.list()) {
            assertTrue(logged.contains("\"playerProcessName\":\"" + name + "\""), name + " in " + logged);
        }
    }

    @Test
    void commandsFromPlayerProcessesReachTheCallerInOrder() throws Throwable {
        SetTrackPositionForServerCmdParam position = new SetTrackPositionForServerCmdParam();
        position.setPositionMs(1234);
        // The second command carries a Long where a position object is expected; it has to fail on
        // its own without stopping the commands after it.
        List<InterProcessCmdFtResults> cmds = List.of(cmd(InterProcessCommandType.PLAY_OR_PAUSE_FOR_SERVER, null),
                cmd(InterProcessCommandType.SET_TRACK_POSITION_FOR_SERVER, 777L), // wrong params
                cmd(InterProcessCommandType.SET_TRACK_POSITION_FOR_SERVER, position),
                cmd(InterProcessCommandType.COLLAPSE_TO_TRAY, null));
        // Only calls recorded after this index belong to this test.
        int before = caller.calls.size();
        PrintStream err = System.err;
        ByteArrayOutputStream errCopy = new ByteArrayOutputStream();
        // System.err is replaced by a copy so the exception printed for the bad command can be
        // checked; the finally block puts it back.
        System.setErr(new PrintStream(errCopy, true));
        try {
            SPPlayerProvider.getInstance().execCmdsByPlayerProcessAsSafe(cmds);
            long deadline = System.currentTimeMillis() + 10000;
            // The commands run on another thread; the last command's call shows that all were
            // handled, with a 10 s limit.
            while (!caller.calls.contains("INoNetClientsDesignProvider.hideStageInBackThread()") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
        } finally {
            System.setErr(err);
        }

        // The bad command leaves no call, and COLLAPSE_TO_TRAY yields a window state change tagged
        // with the runnable's name and then the stage hiding, all in order.
        assertEquals(List.of("MainPresenter.onPlayPauseClick()", "AppPlayer.seekAsync[1234, false]",
                "INoNetClientsDesignProvider.setNoNetClientsWindowState[VIDEO_WINDOWS_HIDDEN, SPCmdsExecutor_createRunnableByCmd_3]",
                "INoNetClientsDesignProvider.hideStageInBackThread()"), new ArrayList<>(caller.calls.subList(before, caller.calls.size())));
        // The exception from the wrongly typed params must be printed to the error stream.
        assertTrue(errCopy.toString().contains("ClassCastException"), errCopy.toString());
    }

    /**
     * Builds a command of the given type with raw params, never checked against that type.
     */
    private static InterProcessCmdFtResults cmd(InterProcessCommandType type, Object params) {
        InterProcessCmdFtResults cmd = new InterProcessCmdFtResults();
        cmd.setCommandType(type);
        cmd.setCmdParams(params);
        return cmd;
    }
}
