package com.fm.desktop.common.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.BuildConfigHelper;
import com.fm.core.PlayerProcessOptions;
import com.fm.core.PlayerProcessState;
import com.fm.core.PlayersHolder;
import com.fm.core.enums.AppCloseSource;
import com.fm.desktop.common.core.SPPlayersCountFtTime;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.HttpUtils;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ProcessesUtil;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.utils.FileUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Specific code for Video.
 * Creates or triggers SPVideoPlayer from outside.
 * Saves state about all created of SPVideoPlayer.
 */
public class SPVideoPlayerProvider {
    private static final String TAG = SPVideoPlayerProvider.class.getName();

    private static final String SPPLAYER_SOURCE_FOLDER_SHORT = "videoSrc";

    /**
     * Prefix of the names of video player processes.
     */
    private static final String VIDEO_PLAYER_PROCESS_NAME_START = "playerProcVideo_";

    /**
     * Full name without path.
     */
    private static final String JAR_FILE_SHORT = "vlcVideoPlayer-1.0-SNAPSHOT.jar";

    /**
     * Full name without path.
     */
    private static final String VLC_ZIP_ARCHIVE_SHORT = "vlcVideoPlayer-1.0-SNAPSHOT.zip";

    /**
     * Full name without path.
     */
    private static final String SP_VIDEO_PLAYER_FILES_NAME_SHORT = "spVideoPlayerFiles.txt";

    /**
     * The count of strings to write to logger after start of SPVideoPlayer.
     */
    private static final int STR_LOGS_COUNT_MAX = 10;

    private volatile Path spPlayerSourceFull = null;

    private volatile Path spPlayersFull = null;

    private volatile Path fullPathToLibVlc = null;

    private volatile Path javaPath = null;

    private volatile boolean inited = false;

    /**
     * This is updated after every creation attempt and replaced by the result of
     * checkReCreatingPlayersProcessAsSafe in startNewPlayerIfNeed.
     */
    private final Model<SPPlayersCountFtTime> spPlayersCountFtTimeModel = new Model<>(new SPPlayersCountFtTime());

    /**
     * Prepares the sources of SPVideoPlayer and starts the first player process.
     */
    public void init(boolean vlcAudioPlayersInAction) throws Throwable {
        ThreadType.checkNoVisualThread();
        Path pathToCWhiteLabel = Provider.getPlatformWrapper().getFileStorage().getApplicationFolder().toPath();
        Path fullPathToLibVlcLoc = PlatformProvider.getPlatformTools().getFullPathToLibVlc();
        String javaPathLoc = PlatformProvider.getPlatformTools().getJavaPath();

        StringBuilder sb = new StringBuilder("");
        sb.append("pathToCWhiteLabel = " + pathToCWhiteLabel).append("\n");
        sb.append("fullPathToLibVlcLoc = " + fullPathToLibVlcLoc).append("\n");
        sb.append("javaPathLoc = " + javaPathLoc);
        getAppLogger().logError(TAG, sb.toString(), null);

        // Only the videoSrc subfolder is deleted and rebuilt by init; its parent folder is left as
        // it is.
        spPlayerSourceFull = pathToCWhiteLabel.resolve("spplayer_source").resolve(SPPLAYER_SOURCE_FOLDER_SHORT);
        spPlayersFull = pathToCWhiteLabel.resolve("spplayers");

        fullPathToLibVlc = fullPathToLibVlcLoc;
        javaPath = Paths.get(javaPathLoc);

        // This runs before the folders are deleted, so no leftover player process still runs from
        // the jar removed next.
        getProcessesUtil().killAllProcessesByNameAsSafe(getAppLogger(), new String[]{JAR_FILE_SHORT});

        /**
         *  files with source cleaning too
         */
        FileUtils.deleteRecursive(spPlayerSourceFull.toFile());

        // When audio players are running, the players folder is left in place and only the sources
        // are rebuilt.
        if (!vlcAudioPlayersInAction) {
            /**
             * directories for SPPlayer
             * the folders delete here only before start/init.
             */
            FileUtils.deleteRecursive(spPlayersFull.toFile());
        }

        /**
         * same as Audio: prepares the sources of SPVideoPlayer.
         */
        SPAudioPlayerProvider.prepareVlsSources(getAppLogger(),
                javaPath, spPlayerSourceFull, VLC_ZIP_ARCHIVE_SHORT,
                SP_VIDEO_PLAYER_FILES_NAME_SHORT
        );

        /**
         * This is just initial generation of at least one player.
         * Regular generation of SPPlayer is under {@code startNewPlayerIfNeed()}.
         */
        for (int i = 0; i < 1; i++) {
            // createNewPlayerAsSafe never throws, so init still finishes and sets inited even when
            // this first start fails.
            createNewPlayerAsSafe(getJacksonMapper());
            /**
             * pause after start of each player process
             */
            ThreadUtils.getInstance().safeSleep(1500L);
        }

        // Reached only if nothing above threw.
        inited = true;
    }

    /**
     * - create separate folder for SPPlayer instance itself;
     * - save/write into file all parameters of SPPlayer;
     * - start the process and create a pipe, which is specific and needed for SPPlayer.
     * @throws Throwable
     */
    protected PlayerProcessState prepareSourcesFtStartOnePlayer() throws Throwable {
        ThreadType.checkNoVisualThread();
        PlayerProcessState playerProcessState = new PlayerProcessState();
        // The name starts with VIDEO_PLAYER_PROCESS_NAME_START, which is the prefix
        // collectLogsBySPPlayers filters on.
        String playerProcessName = SPAudioPlayerProvider.createPlayerProcessName(VIDEO_PLAYER_PROCESS_NAME_START);
        playerProcessState.getPlayerProcessStateDescr().setPlayerProcessName(playerProcessName);

        /**
         * separate folder for SPPlayer instance.
         */
        Path fullPathToProcessFolder = spPlayersFull.resolve(playerProcessName);
        playerProcessState.getPlayerProcessStateDescr().setFullPathToProcessFolder(fullPathToProcessFolder.toString());

        // Options are saved into the process folder before the process starts, and the process
        // then runs with that folder as its working directory.
        PlayerProcessOptions playerProcessOptions = SPAudioPlayerProvider.prepareAndSavePlayerProcessOptions(fullPathToLibVlc, spPlayerSourceFull,
                fullPathToProcessFolder, playerProcessName);
        playerProcessState.getPlayerProcessStateDescr().setPlayerProcessOptions(playerProcessOptions);
        Process childProcess = startPlayerProcess(fullPathToProcessFolder);
        Long pid = ProcessesUtil.getInstance().getProcessIdByProcessAsSafe(getAppLogger(), childProcess);
        // String.valueOf on a null Long stores the text "null" when no process id could be read.
        playerProcessState.getPlayerProcessStateDescr().setProcessId(String.valueOf(pid));
        playerProcessState.setChildProcess(childProcess);
        playerProcessState.getPlayerProcessStateDescr().setLastCommunicationTime(System.currentTimeMillis());
        playerProcessState.getPlayerProcessStateDescr().setAudioPlayer(false);

        // The pipe is created only after the process has started, and it uses the same process
        // name as the folder.
        playerProcessState.createFtStartPipe(getAppLogger(), playerProcessName);
        return playerProcessState;
    }

    /**
     *
     * @param fullPathToProcessFolder - the path to specific folder with source code of SPPlayer
     * @return the started process
     * @throws Throwable
     */
    protected Process startPlayerProcess(Path fullPathToProcessFolder) throws Throwable {
        List<String> commands = new ArrayList<>();
        boolean windows = getOSValidator().isWindows();

        Path pathToMainJarFile = fullPathToProcessFolder.resolve(JAR_FILE_SHORT);
        commands.add(javaPath.toString());
        /**
         * region java props
         */
        commands.add("-Dfile.encoding=UTF-8");
        commands.add("-Djava.util.Arrays.useLegacyMergeSort=true");
        commands.add("-XX:MaxGCPauseMillis=500");

        boolean service = BuildConfigHelper.getInstance().isService();
        // Heap sizes are 256 MB for the service, 512 MB on Windows, and on other systems 512 MB
        // for a 64-bit JVM or 1024 MB otherwise. Xms equals Xmx, so the heap size is fixed from
        // start.
        if (service) {
            commands.add("-Xms256m");
            commands.add("-Xmx256m");
        } else {
            if (windows) {
                commands.add("-Xms512m");
                commands.add("-Xmx512m");
            } else {
                boolean jvm64 = SPAudioPlayerProvider.getJavaSystemProps().isJvmX64();
                if (jvm64) {
                    commands.add("-Xms512m");
                    commands.add("-Xmx512m");
                } else {
                    commands.add("-Xms1024m");
                    commands.add("-Xmx1024m");
                }
            }
        }

        commands.add("--add-opens=java.prefs/java.util.prefs=ALL-UNNAMED");
        commands.add("--add-exports=java.base/sun.nio.ch=ALL-UNNAMED");
        commands.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
        commands.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
        commands.add("--add-opens=java.base/java.io=ALL-UNNAMED");
        commands.add("--add-exports=jdk.unsupported/sun.misc=ALL-UNNAMED");
        commands.add("-Djavafx.animation.pulse=30");
        /**
         * endregion java props
         */

        /**
         * region Javafx part
         */
        String fullPathToJavaFx = getJavaFxUtilsIV().determineFullPathToJavaFXLibs(javaPath.toString());
        if (windows) {
            // On Windows the path uses a backslash, elsewhere a forward slash.
            commands.add("--module-path=" + fullPathToJavaFx + "\\lib");
        } else {
            commands.add("--module-path=" + fullPathToJavaFx + "/lib");
        }
        commands.add("--add-modules=javafx.base,javafx.controls,javafx.fxml,javafx.graphics,javafx.media,javafx.swing,javafx.web");
        commands.add("--add-exports=javafx.graphics/com.sun.javafx.application=ALL-UNNAMED");
        commands.add("--add-exports=javafx.graphics/com.sun.glass.ui=ALL-UNNAMED");
        commands.add("--add-exports=javafx.graphics/com.sun.javafx.stage=ALL-UNNAMED");
        commands.add("--add-exports=javafx.graphics/com.sun.javafx.tk=ALL-UNNAMED");
        /**
         * endregion Javafx part
         */

        commands.add("-jar");
        commands.add(pathToMainJarFile.toString());

        // Each entry of the list is handed to the process as one argument, so paths with spaces
        // stay whole; the joined line is only logged.
        String command = StringUtils.join(commands, " ", false);

        StringBuilder sb = new StringBuilder();
        for (String oneArg : commands) {
            sb.append("\n").append(oneArg);
        }
        String message = "commandLine to start separate process player: \n" + command
                + "\n cmdarray:\n" + sb
                + "\n fullPathToProcessFolder = " + fullPathToProcessFolder;

        getAppLogger().logError(TAG, message, null);

        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        Process process = null;
        /**
         * set folder where to start process
         */
        final File absolutePathToExecutableFolder = fullPathToProcessFolder.toFile();
        processBuilder = processBuilder.directory(absolutePathToExecutableFolder);
        // Errors are merged into the output stream, so the later read of getErrorStream() ends at
        // once with no lines.
        processBuilder = processBuilder.redirectErrorStream(true);
        process = processBuilder.start();
        // This call blocks until the child prints STR_LOGS_COUNT_MAX lines or ends its output. The
        // streams are closed afterwards, so no later output of the player is read here.
        flushInputStreamReaderForSeveralStrings(getAppLogger(), process, STR_LOGS_COUNT_MAX);
        return process;
    }

    /**
     * Writes the strings of the stream to the logger until the stream ends
     * or the given count of strings is reached, then closes the stream.
     *
     * @param maxCountStringsToExit
     */
    protected void readAnyStreamAndWriteToLogger(IAppLogger appLogger, InputStream anyStream, int maxCountStringsToExit) throws Throwable {
        ThreadType.checkNoVisualThread();
        InputStream stdout = null;
        BufferedReader reader = null;
        try {
            stdout = anyStream;
            reader = new BufferedReader(
                    new InputStreamReader(stdout));
            int i = 0;
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are numbered from 1 in the log messages.
                i++;
                String message = String.format("readAnyStreamAndWriteToLogger[%s]: = %s",
                        i, line);
                appLogger.logError(TAG, message, null);
                // The check follows the log call, so at least one line is logged even when the
                // limit is zero or negative.
                if (i >= maxCountStringsToExit) {
                    break;
                }
            }
        } catch (Throwable ex) {
            // Read failures are only logged and never reach the caller.
            appLogger.logError(TAG, "", ex);
        } finally {
            /**
             * close the streams manually
             */
            FilesUtilsAll.getInstance().safeCloseCloseable(new Closeable[]{stdout, reader});
        }
    }

    /**
     * Reads several strings of the output and error streams of the process and writes them to the logger.
     * @param appLogger  logger
     * @param process process
     */
    protected void flushInputStreamReaderForSeveralStrings(IAppLogger appLogger,
                                                           Process process, int maxCountStringsToExit) {
        try {
            /**
             * Read input forcibly and write to log
             */
            Objects.requireNonNull(process);
            appLogger.logError(TAG, "process.getInputStream():start", null);
            readAnyStreamAndWriteToLogger(appLogger, process.getInputStream(), maxCountStringsToExit);
            appLogger.logError(TAG, "process.getInputStream():end", null);

            appLogger.logError(TAG, "process.getErrorStream():start", null);
            readAnyStreamAndWriteToLogger(appLogger, process.getErrorStream(), maxCountStringsToExit);
            appLogger.logError(TAG, "process.getErrorStream():end", null);

        } catch (Throwable ex) {
            // This also catches a null process, so the caller continues and returns the process
            // even when logging failed.
            appLogger.logError(TAG, "", ex);
        }
    }

    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    protected PlayersHolder getPlayersHolder() {
        return PlayersHolder.getInstance();
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * 1. Tries to create a new SPVideoPlayer in a safe way:
     * initializes the SPPlayer structure (separate subfolder on HD with several files),
     * starts the process and the pipe between player and server.
     * 2. Adds the player to the players holder.
     * 3. Updates the counters of created players.
     */
    protected boolean createNewPlayerAsSafe(ObjectMapper jacksonMapper) {
        PlayerProcessState playerProcessState = null;
        boolean successAddedToInitializingPlayersModel = false;
        try {
            playerProcessState = prepareSourcesFtStartOnePlayer();

            boolean processAlive = PlayerProcessState.isProcessAlive(playerProcessState);
            // A process that has already exited is treated as a failure and never reaches the
            // players holder.
            if (!processAlive) {
                throw new Exception("OOPS! The process can not be created by something .. Something wrong. Read logs.");
            }

            /**
             * last communication time is set 40 seconds ahead to give the new process time to start
             */
            long lastCommunicationTime = System.currentTimeMillis() + 40000L;
            // Stays false if anything above threw, and that value is both logged and returned.
            successAddedToInitializingPlayersModel =
                    getPlayersHolder().addNewPlayerAsSafe(getAppLogger(), playerProcessState, lastCommunicationTime);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        } finally {
            // This runs in finally, so the counters advance for every creation attempt, failed
            // ones included.
            spPlayersCountFtTimeModel.getObject().updateValuesAfterSPPlayerCreating();
        }

        /**
         * logged after try/catch so that failed starts are reported too
         */
        addDebugInfoAboutStartedPlayerAsSafe(jacksonMapper, playerProcessState, successAddedToInitializingPlayersModel);
        return successAddedToInitializingPlayersModel;
    }

    /**
     * @param jacksonMapper           Jackson
     * @param playerProcessState      process
     * @param successAddedToInitializingPlayersModel true if the player was added to the players holder
     */
    protected void addDebugInfoAboutStartedPlayerAsSafe(ObjectMapper jacksonMapper,
                                                        PlayerProcessState playerProcessState,
                                                        boolean successAddedToInitializingPlayersModel) {
        StringBuilder sb = new StringBuilder("");
        try {
            ThreadType.checkNoVisualThread();
            sb.append("Info about createNewPlayerAsSafe():");

            StringBuilder sbInfo = PlayerProcessState.getInfoAboutStartingProcess(getAppLogger(),
                    jacksonMapper, playerProcessState);
            sb.append("\n").append(sbInfo);
            sb.append("\n").append("successAddedToInitializingPlayersModel = " + successAddedToInitializingPlayersModel);

        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        } finally {
            // This runs in finally, so whatever was collected is logged even if building the info
            // failed partway. playerProcessState can be null here after a failed start.
            getAppLogger().logError(TAG, sb.toString(), null);
        }
    }

    protected ObjectMapper getJacksonMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    protected ProcessesUtil getProcessesUtil() {
        return ProcessesUtil.getInstance();
    }

    /**
     * if no active video SPPlayers: create one more.
     *
     * @param threadSleepBreaker sleeps and stops the thread if necessary
     * @return true means we have created at least one new player, false otherwise
     */
    public boolean startNewPlayerIfNeed(ThreadSleepBreaker threadSleepBreaker) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean newPlayerWasCreated = false;

        // Players are moved to no-active first, so the count below no longer includes them.
        getPlayersHolder().movePlayersToNoActiveIfNeed(getAppLogger(), threadSleepBreaker);
        // false selects video players, matching setAudioPlayer(false) in
        // prepareSourcesFtStartOnePlayer.
        int activePlayersSize = getPlayersHolder().getActivePlayersSizeByType(false);
        if (activePlayersSize < 1) {
            // This keeps exactly one active video player. With 0 active, one is created; with 1 or
            // more, none.
            int countPlayerToCreate = 1 - activePlayersSize;
            for (int i = 0; i < countPlayerToCreate; i++) {
                // Each creation is preceded by a stop check and a standard interval, so a stop
                // request ends the loop before the next start.
                threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
                threadSleepBreaker.sleepForStandardInterval();
                boolean successCreated = createNewPlayerAsSafe(getJacksonMapper());
                if (successCreated) {
                    newPlayerWasCreated = true;
                }
            }
        }

        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
        threadSleepBreaker.sleepForStandardInterval();
        /**
         * checked only here because here we start new players.
         */
        spPlayersCountFtTimeModel.setObject(
                SPAudioPlayerProvider.checkReCreatingPlayersProcessAsSafe(AppCloseSource.SPVideoPlayerProvider_startNewPlayerIfNeed,
                        spPlayersCountFtTimeModel.getObject()));

        // The die command goes out before the folders of no-active players are deleted, with a
        // stop check and a standard interval in between.
        getPlayersHolder().sendLetsDieCommnadToNoActivePlayers(getAppLogger());

        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
        threadSleepBreaker.sleepForStandardInterval();
        SPAudioPlayerProvider.deleteFolderForNoActivePlayers(spPlayersFull);

        return newPlayerWasCreated;
    }

    protected HttpUtils getHttpUtils() {
        return HttpUtils.getInstance();
    }

    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    protected JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    /**
     * Collects the logs of the video SPPlayers.
     *
     * @param targetPathForCollectedLogs where to copy logs in Zip
     * @param needToDelSpPlayerFolder    boolean
     */
    public void collectLogsBySPPlayers(String targetPathForCollectedLogs, boolean needToDelSpPlayerFolder
    ) throws Throwable {
        ThreadType.checkNoVisualThread();
        // The video prefix limits collection to the video player folders under spplayers.
        SPAudioPlayerProvider.collectLogsByAnySPPlayers(spPlayersFull,
                "spplayers",
                VIDEO_PLAYER_PROCESS_NAME_START,
                targetPathForCollectedLogs,
                needToDelSpPlayerFolder);

    }

}
