/*
 * Represents, from the parent side, one child player process: it holds the shared descriptor, the
 * child Process and flags, and talks to the child over HTTP. createFtStartPipe must run first to
 * build cmdUri from the descriptor's options; until then sendCmds throws and isWrongProcess
 * reports the entry wrong. Each successful sendCmds copies the child's playback state into the
 * held descriptor, stamps lastCommunicationTime and clears lastError, while callers record
 * failures with setLastError. The static helpers take a possibly null state and report its health,
 * gather error text or flag it for re-creation, which PlayersHolder then acts on.
 */
package com.fm.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * This process's handle of one separate player process: its description, the child Process, the
 * busy flag that reserves it for one player object, and the channel to it. The channel is an HTTP
 * POST of a JSON command batch to
 * http://&lt;hostForClientWebServer&gt;:&lt;port&gt;&lt;rendererPathForCmdByServerHandler&gt;; the answer is a
 * PlayerProcessStateDescr in JSON.
 */
public class PlayerProcessState {
    private static final String TAG = "PlayerProcessState";

    /**
     * One client is shared by every instance. NO_PROXY keeps requests off any system proxy, and
     * the 2000 ms connect timeout caps the connect phase apart from the per-request timeout that
     * sendCmds sets.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .proxy(HttpClient.Builder.NO_PROXY)
            .connectTimeout(Duration.ofMillis(2000))
            .build();

    /**
     * Final and never replaced: sendCmds updates its fields in place, so anyone holding this
     * reference sees the latest playback state.
     */
    private final PlayerProcessStateDescr playerProcessStateDescr = new PlayerProcessStateDescr();
    private volatile Process childProcess = null;
    /**
     * Volatile so other threads see a new value; PlayersHolder treats true as not free.
     */
    private volatile boolean busyPlayer = false;
    /**
     * Only goes from false to true: it is private and only sendFlagToReCreatePlayerAsSafe writes
     * it, so a flagged entry stays flagged until it is retired.
     */
    private volatile boolean needToReCreate = false;
    /**
     * Null until createFtStartPipe runs; while null, sendCmds throws and isWrongProcess returns
     * true.
     */
    private volatile URI cmdUri = null;
    /**
     * Text of the last failure recorded by callers; each successful sendCmds clears it.
     */
    private volatile String lastError = null;

    public PlayerProcessState() {
    }

    public PlayerProcessStateDescr getPlayerProcessStateDescr() {
        return playerProcessStateDescr;
    }

    public boolean isBusyPlayer() {
        return busyPlayer;
    }

    public void setBusyPlayer(boolean busyPlayer) {
        this.busyPlayer = busyPlayer;
    }

    public Process getChildProcess() {
        return childProcess;
    }

    public void setChildProcess(Process childProcess) {
        this.childProcess = childProcess;
    }

    public boolean isNeedToReCreate() {
        return needToReCreate;
    }

    public String getLastError() {
        return lastError;
    }

    /** Opens the channel to the process from its options: its host, port and command path. */
    public void createFtStartPipe(IAppLogger appLogger, String playerProcessName) throws Throwable {
        // The options must already be on the descriptor; this check turns their absence into a
        // named error instead of a NullPointerException below.
        PlayerProcessOptions options = playerProcessStateDescr.getPlayerProcessOptions();
        if (options == null) {
            throw new Exception("No options for player process " + playerProcessName);
        }
        cmdUri = new URI("http", null, options.getHostForClientWebServer(), options.getPortForClientWebServer(),
                options.getRendererPathForCmdByServerHandler(), null, null);
        appLogger.logError(TAG, "channel to " + playerProcessName + " = " + cmdUri, null);
    }

    /**
     * Sends one batch and returns the process's answer. Batches to one process go one at a time.
     * Throws when there is no channel, no answer within timeoutMs or a bad answer.
     */
    protected PlayerProcessStateDescr sendCmds(ObjectMapper jacksonMapper, List<InterProcessCmdFtResults> cmds, long timeoutMs) throws Throwable {
        // Read once into a local so a concurrent createFtStartPipe cannot change the target
        // between the null check and the request.
        URI uri = cmdUri;
        if (uri == null) {
            throw new Exception("No channel to player process " + playerProcessStateDescr.getPlayerProcessName());
        }
        // Serialized before taking the lock, so only the network round trip is serialized between
        // callers.
        String body = jacksonMapper.writeValueAsString(cmds);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(timeoutMs))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        // Locks on this instance, so batches to one process never overlap; a caller may first wait
        // for another batch's whole round trip, and its own timeoutMs does not cover that wait.
        synchronized (this) {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        }
        // Any status but 200 is a failure; the body goes into the message for the error log.
        if (response.statusCode() != 200) {
            throw new Exception("Player process " + playerProcessStateDescr.getPlayerProcessName()
                    + " answered HTTP " + response.statusCode() + ": " + response.body());
        }
        // A body that is not valid JSON for PlayerProcessStateDescr throws here; unknown
        // properties are ignored by that class's annotation.
        PlayerProcessStateDescr answer = jacksonMapper.readValue(response.body(), PlayerProcessStateDescr.class);
        // Rejects an answer that names another process, so a wrong host or port cannot overwrite
        // this entry's state; two null names count as equal.
        if (!Objects.equals(answer.getPlayerProcessName(), playerProcessStateDescr.getPlayerProcessName())) {
            throw new Exception("Answer on " + uri + " came from player process " + answer.getPlayerProcessName()
                    + ", not from " + playerProcessStateDescr.getPlayerProcessName());
        }
        if (answer.getPrepareParams() == null) {
            // the process does not echo what it prepared; the params this side sent are the same
            answer.setPrepareParams(playerProcessStateDescr.getPrepareParams());
        }
        // Only the playback fields are copied into the held descriptor; name, options, prepare
        // params and executedCmds here stay as they are.
        playerProcessStateDescr.setLibVlcState(answer.getLibVlcState());
        playerProcessStateDescr.setCurrPositionMs(answer.getCurrPositionMs());
        playerProcessStateDescr.setDurationByVlcPlayerMs(answer.getDurationByVlcPlayerMs());
        // Stamped only after a valid answer, so a failing process keeps its older time;
        // PlayersHolder measures silence from this value.
        playerProcessStateDescr.setLastCommunicationTime(System.currentTimeMillis());
        lastError = null;
        return answer;
    }

    protected void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * A null state or one without a child Process counts as not alive.
     */
    public static boolean isProcessAlive(PlayerProcessState playerProcessState) {
        return playerProcessState != null && playerProcessState.childProcess != null
                && playerProcessState.childProcess.isAlive();
    }

    /** A missing entry, a nameless one, one without a channel or a dead process is wrong. */
    public static boolean isWrongProcess(PlayerProcessState playerProcessState) {
        return playerProcessState == null
                || StringUtils.isEmpty(playerProcessState.playerProcessStateDescr.getPlayerProcessName())
                || playerProcessState.cmdUri == null
                || !isProcessAlive(playerProcessState);
    }

    /** The player's own error (if any) followed by every command that was not done. */
    public static StringBuilder collectAllErrorsByPlayerFtCmds(PlayerProcessState playerProcessState, List<InterProcessCmdFtResults> notDoneCmds) {
        // Example: entry p1, alive, with lastError timeout and one undone LETS_DIE with id 5 gives
        // Errors by player process p1, alive = true, then timeout, then LETS_DIE (id 5) not done,
        // each on its own line.
        StringBuilder sb = new StringBuilder("Errors by player process");
        if (playerProcessState == null) {
            sb.append(": no player process");
        } else {
            sb.append(" ").append(playerProcessState.playerProcessStateDescr.getPlayerProcessName());
            sb.append(", alive = ").append(isProcessAlive(playerProcessState));
            if (playerProcessState.lastError != null) {
                sb.append("\n").append(playerProcessState.lastError);
            }
        }
        if (notDoneCmds != null) {
            for (InterProcessCmdFtResults cmd : notDoneCmds) {
                // Result text is added only when present; a command the answer never listed
                // appears as the sent copy, with whatever text it carried when sent.
                sb.append("\n").append(cmd.getCommandType()).append(" (id ").append(cmd.getCmdId()).append(") not done");
                if (cmd.getResultText() != null) {
                    sb.append(": ").append(cmd.getResultText());
                }
            }
        }
        return sb;
    }

    /** Marks the process to be replaced; the holder retires it on its next check. */
    public static void sendFlagToReCreatePlayerAsSafe(IAppLogger appLogger, PlayerProcessState playerProcessState, boolean successSwitching) {
        try {
            // Nothing happens when successSwitching is false or the entry is null.
            if (playerProcessState != null && successSwitching) {
                playerProcessState.needToReCreate = true;
                appLogger.logError(TAG, "re-create flag set for " + playerProcessState.playerProcessStateDescr.getPlayerProcessName(), null);
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
    }

    /**
     * Builds a multi-line debug dump; a serialization failure is logged and the text built so far
     * is returned.
     */
    public static StringBuilder getInfoAboutStartingProcess(IAppLogger appLogger, ObjectMapper jacksonMapper, PlayerProcessState playerProcessState) {
        StringBuilder sb = new StringBuilder();
        try {
            if (playerProcessState == null) {
                sb.append("playerProcessState = null");
            } else {
                sb.append("processAlive = ").append(isProcessAlive(playerProcessState));
                sb.append("\n").append("cmdUri = ").append(playerProcessState.cmdUri);
                sb.append("\n").append("busyPlayer = ").append(playerProcessState.busyPlayer);
                sb.append("\n").append("descr = ").append(jacksonMapper.writeValueAsString(playerProcessState.playerProcessStateDescr));
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
        return sb;
    }
}
