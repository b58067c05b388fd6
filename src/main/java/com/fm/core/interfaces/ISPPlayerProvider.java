/*
 * Controls the players that run in separate processes. init sets the provider up, and the isInited
 * methods report readiness overall and separately for audio and video. The provider can also start
 * a new player process, gather the players' logs into a target path, force-close all player
 * processes, and run commands the players send back.
 */
package com.fm.core.interfaces;

import com.fm.core.InterProcessCmdFtResults;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;

import java.util.List;

/**
 * Facade over the players that run in separate processes.
 */
public interface ISPPlayerProvider {

    void init() throws Throwable;

    boolean isInited();

    boolean isInitedAudio();

    boolean isInitedVideo();

    boolean startNewPlayerIfNeed(ThreadSleepBreaker threadSleepBreaker) throws Throwable;

    void collectLogsBySPPlayers(String targetPathForCollectedLogs) throws Throwable;

    void closeAllPlayerProcessesForceAsSafe();

    void writeDebugInfoAboutPlayersToLog(IAppLogger appLogger) throws Throwable;

    /**
     * Runs the commands that player processes sent to this (server) process.
     */
    void execCmdsByPlayerProcessAsSafe(List<InterProcessCmdFtResults> receivedCmds) throws Throwable;
}
