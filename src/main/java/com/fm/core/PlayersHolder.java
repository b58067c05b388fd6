/*
 * Owns the child player processes for the whole application through one eager singleton, moving
 * each entry between three lists as it answers, fails or is flagged. New entries enter as
 * initializing via addNewPlayerAsSafe; getFirstFreePlayerByType and movePlayersToNoActiveIfNeed
 * poll them with GET_CURRENT_STATE and promote those that answer, and the latter also polls active
 * ones and retires the silent or dead. sendLetsDieCommnadToNoActivePlayers asks retired processes
 * to exit and kills those that stay, and destroyAllChildProcessesForceAsSafe kills everything. The
 * lists are guarded by this instance's lock, which is never held during HTTP calls; loops walk
 * copies made by copyOf.
 */
package com.fm.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.enums.InterProcessCommandType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registry of the separate player processes in three groups: initializing (started, not yet
 * answering), active (answering; free or busy) and no-active (to be told to die). A player becomes
 * active when it answers a state request, and no-active when its process dies, it is flagged for
 * re-creation, or it stays silent past its deadline. The audio/video type is
 * PlayerProcessStateDescr.audioPlayer.
 */
public class PlayersHolder {
    private static final String TAG = "PlayersHolder";

    /** A player that answered nothing for this long is retired. */
    private static final long NO_ANSWER_LIMIT_MS = 30000;
    /** Wait for an answer that is used (prepare, state). */
    private static final long ANSWER_TIMEOUT_MS = 10000;
    /** Wait for an answer nobody uses, and for the holder's own checks. */
    private static final long SHORT_TIMEOUT_MS = 3000;
    /**
     * How long a process gets to exit after LETS_DIE before it is killed forcibly.
     */
    private static final long WAIT_DEATH_MS = 1500;

    /**
     * Created when the class loads; every caller shares this one holder and its lists.
     */
    private static final PlayersHolder instance = new PlayersHolder();

    /** Free (not busy) audio processes kept ready; two allow a cross-fade between tracks. */
    public int maxActiveAudioPlayersCount = 2;

    /**
     * All three lists are read or changed only while holding this instance's lock; each move
     * removes from one list before adding to the next.
     */
    private final List<PlayerProcessState> initializingPlayers = new ArrayList<>();
    private final List<PlayerProcessState> activePlayers = new ArrayList<>();
    private final List<PlayerProcessState> noActivePlayers = new ArrayList<>();

    /** For the holder's own state requests, which carry no params. */
    private final ObjectMapper ownJacksonMapper = new ObjectMapper();

    public static PlayersHolder getInstance() {
        return instance;
    }

    public boolean addNewPlayerAsSafe(IAppLogger appLogger, PlayerProcessState playerProcessState, long lastCommunicationTime) {
        boolean added = false;
        try {
            // For an initializing entry this value works as a deadline:
            // movePlayersToNoActiveIfNeed retires it once the current time passes it. Example:
            // passing 21000 retires a still silent entry at the first check after epoch ms 21000.
            playerProcessState.getPlayerProcessStateDescr().setLastCommunicationTime(lastCommunicationTime);
            synchronized (this) {
                initializingPlayers.add(playerProcessState);
            }
            added = true;
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
        return added;
    }

    /**
     * Sends the batch to the target process and returns its answer, or null when there is no
     * target or no valid answer. needAnswer gives the process longer to answer.
     */
    public PlayerProcessStateDescr executeCommandsByPlayerAsSafe(IAppLogger appLogger, ObjectMapper jacksonMapper,
            PlayerProcessState target, List<InterProcessCmdFtResults> cmds, long visualUpdaterThreadId, boolean needAnswer) {
        PlayerProcessStateDescr answer = null;
        // A null target or a null or empty batch sends nothing and returns null.
        if (target != null && cmds != null && !cmds.isEmpty()) {
            try {
                // needAnswer picks a 10000 ms request timeout instead of 3000 ms.
                answer = target.sendCmds(jacksonMapper, cmds, needAnswer ? ANSWER_TIMEOUT_MS : SHORT_TIMEOUT_MS);
                // Commands not done are only logged; the answer is still returned, and its
                // executedCmds holds the per-command results.
                List<InterProcessCmdFtResults> notDoneCmds = getUnsuccessOrNoDoneCmds(appLogger, answer, cmds);
                if (!notDoneCmds.isEmpty()) {
                    appLogger.logError(TAG, PlayerProcessState.collectAllErrorsByPlayerFtCmds(target, notDoneCmds).toString(), null);
                }
            } catch (Throwable ex) {
                // Any failure, including a timeout or a mismatched name from sendCmds, is stored
                // on the entry for later error reports, and null is returned.
                target.setLastError(String.valueOf(ex));
                appLogger.logError(TAG, "commands to " + target.getPlayerProcessStateDescr().getPlayerProcessName() + " failed", ex);
            }
        }
        return answer;
    }

    /** The sent commands the answer does not mark done (the answered copy when there is one). */
    public List<InterProcessCmdFtResults> getUnsuccessOrNoDoneCmds(IAppLogger appLogger, PlayerProcessStateDescr answer, List<InterProcessCmdFtResults> sentCmds) {
        // Example: sent ids 1, 2 and 3 with an answer listing 1 done and 2 not done give the
        // answered copy of 2 and the sent copy of 3.
        List<InterProcessCmdFtResults> result = new ArrayList<>();
        if (sentCmds != null) {
            for (InterProcessCmdFtResults sentCmd : sentCmds) {
                // Matching is by cmdId in a linear search, first match wins; a null answer or null
                // executedCmds marks every sent command as not done.
                InterProcessCmdFtResults answeredCmd = null;
                if (answer != null && answer.getExecutedCmds() != null) {
                    for (InterProcessCmdFtResults oneCmd : answer.getExecutedCmds()) {
                        if (oneCmd != null && oneCmd.getCmdId() == sentCmd.getCmdId()) {
                            answeredCmd = oneCmd;
                            break;
                        }
                    }
                }
                if (answeredCmd == null) {
                    result.add(sentCmd);
                } else if (!answeredCmd.isCommandDone()) {
                    result.add(answeredCmd);
                }
            }
        }
        return result;
    }

    /** The first free, answering process of the type other than playerToExclude, or null. */
    public PlayerProcessState getFirstFreePlayerByType(PlayerProcessState playerToExclude, boolean isAudio) {
        // Initializing players of the type are polled first, each a state request of up to 3000 ms
        // outside the lock, so one that just began answering can be returned at once.
        for (PlayerProcessState initializing : copyOf(initializingPlayers)) {
            if (initializing.getPlayerProcessStateDescr().isAudioPlayer() == isAudio) {
                moveToActiveIfAnswers(initializing);
            }
        }
        PlayerProcessState result = null;
        // Scans in list order and returns the first match; the result is not marked busy here.
        synchronized (this) {
            for (PlayerProcessState player : activePlayers) {
                if (player != playerToExclude && isFreeOfType(player, isAudio)) {
                    result = player;
                    break;
                }
            }
        }
        return result;
    }

    /** Free players of the type, counting those still starting. */
    public synchronized int getActivePlayersSizeByType(boolean isAudio) {
        // Initializing entries pass the same free-of-type test, so a process still starting is
        // counted before it has answered.
        int count = 0;
        for (PlayerProcessState player : initializingPlayers) {
            if (isFreeOfType(player, isAudio)) {
                count++;
            }
        }
        for (PlayerProcessState player : activePlayers) {
            if (isFreeOfType(player, isAudio)) {
                count++;
            }
        }
        return count;
    }

    /** The holder's entry when the given player is an active one, else null. */
    public synchronized PlayerProcessState getPlayerByCurrPlayer(PlayerProcessState playerProcessState) {
        // Compares by reference, so it returns the same object or null; an entry moved to
        // no-active gives null.
        PlayerProcessState result = null;
        for (PlayerProcessState player : activePlayers) {
            if (player == playerProcessState) {
                result = player;
                break;
            }
        }
        return result;
    }

    public void movePlayersToNoActiveIfNeed(IAppLogger appLogger, ThreadSleepBreaker threadSleepBreaker) throws Throwable {
        // Taken once before any polling, so every deadline in both loops is judged against the
        // same instant.
        long now = System.currentTimeMillis();
        for (PlayerProcessState player : copyOf(initializingPlayers)) {
            // Lets a stopping thread leave between entries instead of after the whole, possibly
            // slow, list.
            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            // An entry that answers is promoted and not checked for retirement in this pass.
            if (!moveToActiveIfAnswers(player)) {
                if (!PlayerProcessState.isProcessAlive(player) || player.isNeedToReCreate()
                        || now > player.getPlayerProcessStateDescr().getLastCommunicationTime()) {
                    moveToNoActive(appLogger, player, initializingPlayers);
                }
            }
        }
        for (PlayerProcessState player : copyOf(activePlayers)) {
            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            boolean retire = player.isNeedToReCreate() || !PlayerProcessState.isProcessAlive(player);
            // Only a live, unflagged entry is asked for its state; one already marked for
            // retirement is not polled.
            if (!retire && requestState(player) == null) {
                // Silence alone retires an entry only after more than 30000 ms since its last
                // valid answer. Example: last answer at 100000 and now 131000 give 31000 > 30000,
                // so it retires; at now 125000 it stays for the next pass.
                retire = now - player.getPlayerProcessStateDescr().getLastCommunicationTime() > NO_ANSWER_LIMIT_MS;
            }
            if (retire) {
                moveToNoActive(appLogger, player, activePlayers);
            }
        }
    }

    public void sendLetsDieCommnadToNoActivePlayers(IAppLogger appLogger) {
        // Works on a copy so the HTTP call and the waits run without the lock.
        for (PlayerProcessState player : copyOf(noActivePlayers)) {
            try {
                Process process = player.getChildProcess();
                if (process != null && process.isAlive()) {
                    // A failed die request is only logged; the wait and forced kill below run
                    // either way.
                    InterProcessCmdFtResults dieCmd = InterProcessCmdFtResultsFactory.getInstance().createCommandWOParams(InterProcessCommandType.LETS_DIE);
                    try {
                        player.sendCmds(ownJacksonMapper, Collections.singletonList(dieCmd), SHORT_TIMEOUT_MS);
                    } catch (Throwable ex) {
                        appLogger.logError(TAG, "die command to " + player.getPlayerProcessStateDescr().getPlayerProcessName() + " failed", ex);
                    }
                    // Waits up to 1500 ms for the process to exit by itself before killing it
                    // forcibly.
                    if (!process.waitFor(WAIT_DEATH_MS, TimeUnit.MILLISECONDS)) {
                        process.destroyForcibly();
                    }
                }
                // destroyForcibly does not wait for the exit, so a process still seen alive stays
                // in the list and is handled again on the next call.
                if (process == null || !process.isAlive()) {
                    synchronized (this) {
                        noActivePlayers.remove(player);
                    }
                }
            } catch (Throwable ex) {
                appLogger.logError(TAG, "", ex);
            }
        }
    }

    public void destroyAllChildProcessesForceAsSafe(IAppLogger appLogger) {
        List<PlayerProcessState> all = new ArrayList<>();
        // The lists are emptied under the lock before any kill, so no other method can pick up a
        // player while it is being killed.
        synchronized (this) {
            all.addAll(initializingPlayers);
            all.addAll(activePlayers);
            all.addAll(noActivePlayers);
            initializingPlayers.clear();
            activePlayers.clear();
            noActivePlayers.clear();
        }
        for (PlayerProcessState player : all) {
            try {
                Process process = player.getChildProcess();
                if (process != null) {
                    // Kills the child's descendants as well as the child; a failure on one entry
                    // is logged and the loop goes on.
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                }
            } catch (Throwable ex) {
                appLogger.logError(TAG, "", ex);
            }
        }
    }

    /** Folders of initializing and active players, as File.getAbsolutePath() gives them. */
    public synchronized List<String> getFullPathsToPlayerFoldersForInInitFtActivePlayers() {
        List<String> result = new ArrayList<>();
        // No-active entries are left out; relative folders resolve against the working directory.
        List<PlayerProcessState> players = new ArrayList<>(initializingPlayers);
        players.addAll(activePlayers);
        for (PlayerProcessState player : players) {
            String folder = player.getPlayerProcessStateDescr().getFullPathToProcessFolder();
            if (folder != null) {
                result.add(new File(folder).getAbsolutePath());
            }
        }
        return result;
    }

    public StringBuilder getDebugInfoAboutPlayers(IAppLogger appLogger, ObjectMapper jacksonMapper, boolean isAudio) {
        StringBuilder sb = new StringBuilder();
        // Each group is copied under the lock, then serialized without it.
        appendDebugInfo(appLogger, jacksonMapper, isAudio, "initializing", copyOf(initializingPlayers), sb);
        appendDebugInfo(appLogger, jacksonMapper, isAudio, "active", copyOf(activePlayers), sb);
        appendDebugInfo(appLogger, jacksonMapper, isAudio, "noActive", copyOf(noActivePlayers), sb);
        return sb;
    }

    protected void appendDebugInfo(IAppLogger appLogger, ObjectMapper jacksonMapper, boolean isAudio, String groupName,
            List<PlayerProcessState> players, StringBuilder sb) {
        sb.append("\n").append(groupName).append(":");
        for (PlayerProcessState player : players) {
            if (player.getPlayerProcessStateDescr().isAudioPlayer() == isAudio) {
                try {
                    sb.append("\n busy = ").append(player.isBusyPlayer())
                            .append(", alive = ").append(PlayerProcessState.isProcessAlive(player))
                            .append(", needToReCreate = ").append(player.isNeedToReCreate())
                            .append(", lastError = ").append(player.getLastError())
                            .append("\n ").append(jacksonMapper.writeValueAsString(player.getPlayerProcessStateDescr()));
                } catch (Throwable ex) {
                    appLogger.logError(TAG, "", ex);
                }
            }
        }
    }

    /**
     * Free means of the given type, not busy, not flagged for re-creation and with a live process;
     * which list the entry is in is not checked here.
     */
    protected boolean isFreeOfType(PlayerProcessState player, boolean isAudio) {
        return player.getPlayerProcessStateDescr().isAudioPlayer() == isAudio && !player.isBusyPlayer()
                && !player.isNeedToReCreate() && PlayerProcessState.isProcessAlive(player);
    }

    /** Asks the process for its state; null when it does not answer. */
    protected PlayerProcessStateDescr requestState(PlayerProcessState player) {
        PlayerProcessStateDescr answer = null;
        try {
            InterProcessCmdFtResults cmd = InterProcessCmdFtResultsFactory.getInstance().createCommandWOParams(InterProcessCommandType.GET_CURRENT_STATE);
            // Uses ownJacksonMapper and the 3000 ms timeout; a successful call also updates the
            // entry's playback state and lastCommunicationTime through sendCmds.
            answer = player.sendCmds(ownJacksonMapper, Collections.singletonList(cmd), SHORT_TIMEOUT_MS);
            // An answer without a name counts as no answer.
            if (PlayerProcessStateDescr.isWrongPlayerProcessDescr(answer)) {
                answer = null;
            }
        } catch (Throwable ex) {
            player.setLastError(String.valueOf(ex));
        }
        return answer;
    }

    /** An initializing player that answers becomes active. */
    protected boolean moveToActiveIfAnswers(PlayerProcessState player) {
        boolean moved = false;
        // A dead process is never asked; the HTTP request runs outside the lock.
        if (PlayerProcessState.isProcessAlive(player) && requestState(player) != null) {
            synchronized (this) {
                // remove covers another thread having already moved or retired the entry, yet
                // moved is true whenever the process answered.
                if (initializingPlayers.remove(player)) {
                    activePlayers.add(player);
                }
            }
            moved = true;
        }
        return moved;
    }

    protected void moveToNoActive(IAppLogger appLogger, PlayerProcessState player, List<PlayerProcessState> from) {
        synchronized (this) {
            // Only an entry still in from is added to noActivePlayers, so a concurrent move cannot
            // add it twice; the log line is written either way.
            if (from.remove(player)) {
                noActivePlayers.add(player);
            }
        }
        appLogger.logError(TAG, "player process moved to no-active: " + player.getPlayerProcessStateDescr().getPlayerProcessName()
                + ", alive = " + PlayerProcessState.isProcessAlive(player) + ", needToReCreate = " + player.isNeedToReCreate()
                + ", lastError = " + player.getLastError(), null);
    }

    protected synchronized List<PlayerProcessState> copyOf(List<PlayerProcessState> players) {
        // A snapshot taken under the lock, so callers can iterate it while other threads change
        // the lists.
        return new ArrayList<>(players);
    }
}
