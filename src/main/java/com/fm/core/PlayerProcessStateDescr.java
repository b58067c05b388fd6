/*
 * Serves both as the parent's record of a player process and as the JSON answer a child sends
 * back, which sendCmds parses and partly copies into the record. Unknown JSON properties are
 * ignored, so extra fields from a child do not break parsing. getSegment resolves a playback
 * position against a PrepareParams, either by searching its segments or by treating the whole url
 * as one segment, and getCurrentSegment applies it to the held params and position.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.LibVlcState;
import com.fm.libcore4all.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of one player process. The holder keeps one per process; a player process answers
 * each command batch with one: its state (libVLC state, position, duration) and every command of
 * the batch in executedCmds, marked done or not done.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerProcessStateDescr {
    /**
     * Identity used to match an answer to its entry; a null or empty one makes the descriptor
     * wrong.
     */
    private String playerProcessName;
    private String processId;
    private String fullPathToProcessFolder;
    private PlayerProcessOptions playerProcessOptions;
    /**
     * Epoch ms of the last valid answer, set by sendCmds; before the first one it holds the value
     * given to PlayersHolder.addNewPlayerAsSafe.
     */
    private long lastCommunicationTime;
    private boolean audioPlayer;
    private PrepareParams prepareParams;
    private LibVlcState libVlcState;
    private long currPositionMs;
    private long durationByVlcPlayerMs;
    /**
     * Starts empty, but a JSON null or the setter can make it null, so readers check for null.
     */
    private List<InterProcessCmdFtResults> executedCmds = new ArrayList<>();

    public PlayerProcessStateDescr() {
    }

    /** The segment of the prepared params that holds the current position. */
    @JsonIgnore
    public MediaSegment getCurrentSegment() {
        // The @JsonIgnore above keeps Jackson from writing this computed value as a currentSegment
        // property.
        return getSegment(prepareParams, currPositionMs);
    }

    /**
     * With segments, the first one containing positionMs, or null if none does. Without segments,
     * one segment made of the url and start position. Null params give null.
     */
    public static MediaSegment getSegment(PrepareParams params, long positionMs) {
        // Stays null when params are null or no segment contains the position.
        MediaSegment result = null;
        if (params != null) {
            if (params.mediaSegments != null && !params.mediaSegments.isEmpty()) {
                // Segments are tried in list order and the first whose containsTime(positionMs) is
                // true wins. Example: if the first gives false and the second true, the second is
                // returned.
                for (MediaSegment segment : params.mediaSegments) {
                    if (segment.containsTime(positionMs)) {
                        result = segment;
                        break;
                    }
                }
            } else {
                // Every positionMs maps here, and each call builds a new object, passing 0L as the
                // third argument.
                result = new MediaSegment(params.url, params.positionMsec, 0L);
            }
        }
        return result;
    }

    /** An answer is wrong when it is missing or does not name its player process. */
    public static boolean isWrongPlayerProcessDescr(PlayerProcessStateDescr descr) {
        // Only a null or empty name fails; nothing else in the answer is checked.
        return descr == null || StringUtils.isEmpty(descr.getPlayerProcessName());
    }

    public String getPlayerProcessName() {
        return playerProcessName;
    }

    public void setPlayerProcessName(String playerProcessName) {
        this.playerProcessName = playerProcessName;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getFullPathToProcessFolder() {
        return fullPathToProcessFolder;
    }

    public void setFullPathToProcessFolder(String fullPathToProcessFolder) {
        this.fullPathToProcessFolder = fullPathToProcessFolder;
    }

    public PlayerProcessOptions getPlayerProcessOptions() {
        return playerProcessOptions;
    }

    public void setPlayerProcessOptions(PlayerProcessOptions playerProcessOptions) {
        this.playerProcessOptions = playerProcessOptions;
    }

    public long getLastCommunicationTime() {
        return lastCommunicationTime;
    }

    public void setLastCommunicationTime(long lastCommunicationTime) {
        this.lastCommunicationTime = lastCommunicationTime;
    }

    public boolean isAudioPlayer() {
        return audioPlayer;
    }

    public void setAudioPlayer(boolean audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public PrepareParams getPrepareParams() {
        return prepareParams;
    }

    public void setPrepareParams(PrepareParams prepareParams) {
        this.prepareParams = prepareParams;
    }

    public LibVlcState getLibVlcState() {
        return libVlcState;
    }

    public void setLibVlcState(LibVlcState libVlcState) {
        this.libVlcState = libVlcState;
    }

    public long getCurrPositionMs() {
        return currPositionMs;
    }

    public void setCurrPositionMs(long currPositionMs) {
        this.currPositionMs = currPositionMs;
    }

    public long getDurationByVlcPlayerMs() {
        return durationByVlcPlayerMs;
    }

    public void setDurationByVlcPlayerMs(long durationByVlcPlayerMs) {
        this.durationByVlcPlayerMs = durationByVlcPlayerMs;
    }

    public List<InterProcessCmdFtResults> getExecutedCmds() {
        return executedCmds;
    }

    public void setExecutedCmds(List<InterProcessCmdFtResults> executedCmds) {
        this.executedCmds = executedCmds;
    }
}
