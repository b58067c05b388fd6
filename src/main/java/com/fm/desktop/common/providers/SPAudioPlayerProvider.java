/*
 * Runs the audio player as separate Java processes. init kills leftover processes matched by the
 * player jar name, wipes the shared source folder and the per-player folders, fills the source
 * folder from a zip or a file list, and starts one or two players. Each player gets its own
 * numbered folder under spplayers, holding a copy of the sources and an spOptions.json with server
 * URLs, a free port and paths, and is launched with java -jar from that folder.
 * startNewPlayerIfNeed is the periodic pass: it tops up active players to the PlayersHolder limit,
 * restarts the app when players are recreated too often, tells inactive players to die and deletes
 * their folders after zipping their logs. The static port and name counters are shared by all
 * instances in the JVM.
 */
package com.fm.desktop.common.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.BuildConfigHelper;
import com.fm.core.PlayerProcessOptions;
import com.fm.core.PlayerProcessState;
import com.fm.core.PlayersHolder;
import com.fm.core.enums.AppCloseSource;
import com.fm.desktop.common.core.SPPlayersCountFtTime;
import com.fm.desktop.common.core.interfaces.IMain;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.helpers.RestartHelper;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.jsonlib.JSONObject;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.utils.NetUtils;
import com.fm.lib.web_server.FmWebServer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DesignVersion;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.HttpUtils;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.ProcessesUtil;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.ZipUtil;
import com.fm.utils.FileUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class SPAudioPlayerProvider {
    private static final String TAG = SPAudioPlayerProvider.class.getName();

    public static final String SPPLAYER_SOURCE_COMMON_FOLDER_SHORT = "spplayer_source";
    private static final String SPPLAYER_SOURCE_FOLDER_SHORT = "audioSrc";
    public static final String SPPLAYERS_FOLDER_SHORT = "spplayers";
    /**
     * Prefix for player folder and process names; collectLogsByAnySPPlayers also uses it to
     * recognize player folders when gathering logs.
     */
    private static final String AUDIO_PLAYER_PROCESS_NAME_START = "playerProcAudio_";
    /**
     * The same jar name is used to find leftover processes to kill in init and as the file
     * launched with -jar inside each player folder.
     */
    private static final String JAR_FILE_SHORT = "vlcAudioPlayerHeadless-1.0-SNAPSHOT.jar";

    /**
     * Looked for first in the current directory, then in the app folder derived from the java
     * path; if neither has it, the sources are copied one by one from the list file below.
     */
    private static final String VLC_ZIP_ARCHIVE_SHORT = "vlcAudioPlayerHeadless-1.0-SNAPSHOT.zip";
    /**
     * Newline-separated list of file names, relative to the base folder chosen in
     * prepareVlsSources, that make up the player sources.
     */
    private static final String SP_AUDIO_PLAYER_FILES_NAME_SHORT = "spAudioPlayerFiles.txt";
    /**
     * Name of the log subfolder inside a player folder; only folders that contain it have their
     * logs copied or zipped.
     */
    public static final String SP_LOGS_FOLDER_NAME = "sp.logs";

    /**
     * Timestamp prefix for zipped log archives; dashes take the place of colons so the result has
     * no colons, which Windows file names cannot contain.
     */
    private static final String ARCHIVE_LOG_DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
    /**
     * Together with MINUTES_5_MS (5 * 60 * 1000 = 300000 ms) this forms the limit in
     * checkReCreatingPlayersProcessAsSafe: five creations within five minutes of the tracker's
     * start time trigger an app restart.
     */
    private static final int MAX_SP_PLAYERS_COUNT_PER_5_MINUTES = 5;
    private static final long MINUTES_5_MS = 5 * 60 * 1000;
    /**
     * Upper bound on the startup output lines copied to the log for each started player; reading
     * stops there instead of waiting for the whole output.
     */
    private static final int STR_LOGS_COUNT_MAX = 10;

    /**
     * Next port to try for a player's client web server, shared by all instances; -1 is below any
     * minimum, so the first search starts at the configured minimum. Guarded by synchronizing on
     * the model itself.
     */
    public static final Model<Integer> lastFreePortModel = new Model<>(-1);
    /**
     * Counter behind player process names; incremented under its own lock so each name handed out
     * in this JVM is unique.
     */
    public static final Model<Long> playerProcessIndexModel = new Model<>(0L);

    /**
     * Set in init and read by the instance methods, so those need init to have run first; volatile
     * so other threads see the values written by the thread that ran init.
     */
    private volatile Path spPlayerSourceFull = null;
    private volatile Path spPlayersFull = null;
    private volatile Path fullPathToLibVlc = null;
    private volatile Path javaPath = null;

    /**
     * Becomes true only when init reaches its end without throwing; a failed player start inside
     * init does not stop it, because createNewPlayerAsSafe catches its own errors.
     */
    private volatile boolean inited = false;

    /**
     * Tracks how many players were created since a start time; every creation attempt updates it,
     * successful or not, and checkReCreatingPlayersProcessAsSafe may reset it.
     */
    private final Model<SPPlayersCountFtTime> spPlayersCountFtTimeModel = new Model<>(new SPPlayersCountFtTime());

    /**
     * Order matters: paths are computed and stored first, then leftover player processes are
     * killed before their folders are deleted, then the sources are rebuilt before any player
     * copies them. An exception from the path, delete or source steps propagates and leaves inited
     * false.
     */
    public void init() throws Throwable { //в случае ошибки исключение выбрасывается выше
        ThreadType.checkNoVisualThread();

        Path pathToCWhiteLabel = Provider.getPlatformWrapper().getFileStorage().getApplicationFolder().toPath();
        Path fullPathToLibVlcLoc = PlatformProvider.getPlatformTools().getFullPathToLibVlc();
        String javaPathLoc = PlatformProvider.getPlatformTools().getJavaPath();
        StringBuilder sb = new StringBuilder("");
        sb.append("pathToCWhiteLabel = "+ pathToCWhiteLabel).append("\n");
        sb.append("fullPathToLibVlcLoc = "+fullPathToLibVlcLoc).append("\n");
        sb.append("javaPathLoc = "+javaPathLoc);

        // Diagnostic output that goes through logError, like most messages in this class.
        getAppLogger().logError(TAG, sb.toString(), null);

        spPlayerSourceFull = pathToCWhiteLabel.resolve(SPPLAYER_SOURCE_COMMON_FOLDER_SHORT).resolve(SPPLAYER_SOURCE_FOLDER_SHORT); //папка проекта СП плеера, которую мы пытаемся заполнить исходниками (распаковав архив)
        spPlayersFull = pathToCWhiteLabel.resolve(SPPLAYERS_FOLDER_SHORT); //папка с отдельно запускаемыми плеерами
        fullPathToLibVlc = fullPathToLibVlcLoc; //путь к папке с библиотеками vlc для java
        javaPath = Paths.get(javaPathLoc);

        //4.2//убиваем все предыдущие процессы с плеером, которые еще запущены
        getProcessesUtil().killAllProcessesByNameAsSafe(getAppLogger(), new String[]{JAR_FILE_SHORT});

        //4.3//удаляем с диска все содержимое предыдущих процессов плеера и файлы/папки из общей папки с источниками
        FileUtils.deleteRecursive(spPlayerSourceFull.toFile());
        FileUtils.deleteRecursive(spPlayersFull.toFile());

        // Fills spPlayerSourceFull, which every new player folder is copied from, so it must
        // finish before createNewPlayerAsSafe.
        prepareVlsSources(getAppLogger(), javaPath, spPlayerSourceFull, VLC_ZIP_ARCHIVE_SHORT, SP_AUDIO_PLAYER_FILES_NAME_SHORT);

        //8.3//создаем первый плеер
        createNewPlayerAsSafe(getJacksonMapper());

        //8.5//если нужно создать еще плеер - создаем еще
        if( getPlayersHolder().maxActiveAudioPlayersCount > 1 ){
            // At most two players start here; if maxActiveAudioPlayersCount is above two,
            // startNewPlayerIfNeed creates the rest on its next run.
            ThreadUtils.getInstance().safeSleep(1500); //второй плеер стартует чуть позже
            createNewPlayerAsSafe(getJacksonMapper());
        }

        inited = true;
    }

    /**
     * Finds the player sources and places them in spPlayerSourceFull. Example: with javaPath
     * /opt/x/runtime/bin/java, the fallback app folder is three parents up plus app, which gives
     * /opt/x/app. Throws if any listed file cannot be copied, which aborts init.
     */
    public static void prepareVlsSources(IAppLogger appLogger, Path javaPath, Path spPlayerSourceFull, String vlcZipArchiveShort, String spPlayerFilesNameShort) throws Throwable { //в случае ошибки исключение выбрасывается выше
        ThreadType.checkNoVisualThread();

        Path currDir = Paths.get(JavaSystemProps.getInstance().getCurrentDir());
        Path vlcZipArchivePath = currDir.resolve(vlcZipArchiveShort);
        Path pathToAppFolder = currDir.resolve("app");

        // If the zip is absent from the working directory, both the zip path and the app folder
        // switch to the java-based fallback, and the zip's existence is tested again below.
        if( !vlcZipArchivePath.toFile().exists() ) {
            //не прокатило на текущей папке
            pathToAppFolder = javaPath.getParent().getParent().getParent().resolve("app");
            vlcZipArchivePath = pathToAppFolder.resolve(vlcZipArchiveShort);
        }

        boolean vlcArchiveExists = vlcZipArchivePath.toFile().exists();
        String message = String.format("currDir = %s, \n javaPath = %s,\n pathToAppFolder = %s, exists = %s" +
                "\n vlcZipArchivePath = %s, \n vlcArchiveExists = %s" , //
                currDir, javaPath, pathToAppFolder, pathToAppFolder.toFile().exists(), //
                vlcZipArchivePath, vlcArchiveExists);

        appLogger.logError(TAG, message,null);

        // Unzipping replaces the list-based copy entirely; the list file is not read in this
        // branch.
        if( vlcArchiveExists ) { //просто разархивируем
            getFilesUtilsAll().unzipFile(vlcZipArchivePath.toFile(), spPlayerSourceFull.toFile());
        } else { //здесь значит - копируем файлы из списка
            //создаем папку для хранения исходников для отдельного запуска плеера
            spPlayerSourceFull.toFile().mkdirs();

            //читаем файл в котором список файлов, которые нужно копировать
            Path spFilesDescrPath = currDir.resolve(spPlayerFilesNameShort);
            // A list file in the current directory makes the current directory the base for the
            // listed files; otherwise the list is read from the app folder and the files are taken
            // from there too.
            if( spFilesDescrPath.toFile().exists() ) {
                pathToAppFolder = spFilesDescrPath.getParent();
            } else {
                spFilesDescrPath = pathToAppFolder.resolve(spPlayerFilesNameShort);
            }

            message = String.format("spFilesDescrPath = %s, \n spFilesDescrPathExists = %s", spFilesDescrPath, spFilesDescrPath.toFile().exists());
            appLogger.logError(TAG, message,null);

            byte[] bytes = getFilesUtilsAll().readFileAsBytesAsSafe(appLogger, spFilesDescrPath.toFile());
            String fileAsStr = new String(bytes, StandardCharsets.UTF_8);
            // The list is decoded as UTF-8 and split on \n only; String.split drops trailing empty
            // strings, so a final newline adds no empty entry.
            String[] fileNames = fileAsStr.split("\n");
            for( String fileNameShort : fileNames) {
                Path fileNameFullSrc = pathToAppFolder.resolve(fileNameShort);
                Path fileNameFullDest = spPlayerSourceFull.resolve(fileNameShort);

                // Each name is resolved the same way under both folders, so it keeps its relative
                // path in the destination; the first failed copy aborts with an exception.
                boolean success = getFilesUtilsAll().copyFile(appLogger, fileNameFullSrc.toFile(), fileNameFullDest.toFile());
                if(!success) {
                    throw new Exception("OOPS! Something wrong... We can not copy sources for separate players...");
                }
            }
        }
    }

    /**
     * Builds one player: takes the next process name, prepares its folder and options, launches
     * the process, and records its pid, process handle and the current time in a new
     * PlayerProcessState. setAudioPlayer(true) runs before createFtStartPipe is called. Any
     * failure propagates to createNewPlayerAsSafe.
     */
    protected PlayerProcessState prepareSourcesFtStartOnePlayer() throws Throwable { //в случае ошибки исключение выбрасывается выше

        ThreadType.checkNoVisualThread();

        String playerProcessName = createPlayerProcessName(AUDIO_PLAYER_PROCESS_NAME_START);
        PlayerProcessState playerProcessState = new PlayerProcessState();
        playerProcessState.getPlayerProcessStateDescr().setPlayerProcessName(playerProcessName);

        // Example: the third name handed out in this JVM is playerProcAudio_3, so the folder is
        // spplayers/playerProcAudio_3.
        Path fullPathToProcessFolder = spPlayersFull.resolve(playerProcessName);
        playerProcessState.getPlayerProcessStateDescr().setFullPathToProcessFolder(fullPathToProcessFolder.toString());

        //5.2//подготовить и сохранить свойства для этого плеера
        PlayerProcessOptions playerProcessOptions = prepareAndSavePlayerProcessOptions(fullPathToLibVlc, spPlayerSourceFull, fullPathToProcessFolder, playerProcessName);
        playerProcessState.getPlayerProcessStateDescr().setPlayerProcessOptions(playerProcessOptions);

        //5.3//запускаем плеер в отдельном процессе и возвращается Process
        Process childProcess = startPlayerProcess(fullPathToProcessFolder);
        // The pid is stored via String.valueOf, so a null pid becomes the text null rather than
        // failing.
        Long pid = ProcessesUtil.getInstance().getProcessIdByProcessAsSafe(getAppLogger(), childProcess);

        playerProcessState.getPlayerProcessStateDescr().setProcessId(String.valueOf(pid));
        playerProcessState.setChildProcess( childProcess );

        playerProcessState.getPlayerProcessStateDescr().setLastCommunicationTime(System.currentTimeMillis());

        //5.6//создаем ft передачу данных
        playerProcessState.getPlayerProcessStateDescr().setAudioPlayer(true);
        playerProcessState.createFtStartPipe(getAppLogger(), playerProcessName);

        return playerProcessState;
    }


    /**
     * Launches the player jar from its folder with the stored java executable. It returns the
     * running Process after logging up to STR_LOGS_COUNT_MAX lines of its startup output. The heap
     * is fixed with equal -Xms and -Xmx: 30 MB on Windows, otherwise 60 MB when isJvmX64 is true
     * and 90 MB when it is false.
     */
    protected Process startPlayerProcess(Path fullPathToProcessFolder) throws Throwable {

        List<String> commands = new ArrayList<>();
        boolean windows = getOSValidator().isWindows();

        Path pathToMainJarFile = fullPathToProcessFolder.resolve(JAR_FILE_SHORT);

        {

            //java -jar

            commands.add(javaPath.toString());

            commands.add("-Dfile.encoding=UTF-8");
            commands.add("-Djava.util.Arrays.useLegacyMergeSort=true");
            commands.add("-XX:MaxGCPauseMillis=500");
            if( windows ) {
                commands.add("-Xms30m");
                commands.add("-Xmx30m");
            } else {
                boolean jvm64 = getJavaSystemProps().isJvmX64();
                if( jvm64 ) {
                    commands.add("-Xms60m");
                    commands.add("-Xmx60m");
                } else {
                    commands.add("-Xms90m");
                    commands.add("-Xmx90m");
                }
            }

            // These --add-opens and --add-exports flags give code on the class path (ALL-UNNAMED)
            // access to the listed JDK packages.
            commands.add("--add-opens=java.prefs/java.util.prefs=ALL-UNNAMED"); //Преференсы
            commands.add("--add-exports=java.base/sun.nio.ch=ALL-UNNAMED"); //ByteBuffer
            commands.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
            commands.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
            commands.add("--add-opens=java.base/java.io=ALL-UNNAMED");
            commands.add("--add-exports=jdk.unsupported/sun.misc=ALL-UNNAMED"); //sun.misc

            // -jar must be followed directly by the jar path; JVM options have to come before it,
            // or they would be passed to the player as program arguments.
            commands.add("-jar");

            commands.add(pathToMainJarFile.toString());
        }

        // The joined string is only for the log; the process itself is built from the list.
        String commandsAsUnionStr = StringUtils.join(commands, " ", false);

        // Each entry of the list is handed to the process as one argument, so paths with spaces stay whole.
        StringBuilder sb = new StringBuilder();
        for (String oneArg : commands) {
            sb.append("\n").append(oneArg);
        }

        String message = "commandLine to start separate process player: \n" + commandsAsUnionStr + //
                "\n cmdarray:\n" + sb + "\n fullPathToProcessFolder = "+fullPathToProcessFolder + //
                "\n exists = "+fullPathToProcessFolder.toFile().exists();

        getAppLogger().logError(TAG, message ,null);

        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        Process process = null;

        // The working directory is the player folder, so relative paths in the child resolve
        // against it.
        processBuilder = processBuilder.directory(fullPathToProcessFolder.toFile());

        // stderr is merged into stdout, so the first read below sees both; the later error-stream
        // read then finds an empty stream.
        processBuilder = processBuilder.redirectErrorStream(true);
        process = processBuilder.start();

        // This call blocks until the child writes STR_LOGS_COUNT_MAX lines or closes its output,
        // and it closes the stream afterwards.
        flushInputStreamReaderForSeveralStrings(getAppLogger(), process, STR_LOGS_COUNT_MAX);
        return process;
    }

    /**
     * Reads lines, decoded with the platform default charset, and logs each with its 1-based
     * index, stopping after maxCountStringsToExit lines or at end of stream. Read errors are
     * logged, not thrown, and the stream and reader are closed in every case. Example: with a
     * limit of 10 and a child that prints 3 lines and exits, three lines are logged and the loop
     * ends at end of stream.
     */
    protected void readAnyStreamAndWriteToLogger(IAppLogger appLogger, InputStream anyStream, int maxCountStringsToExit) throws Throwable{

        ThreadType.checkNoVisualThread();

        InputStream stdout = null;
        BufferedReader reader = null;
        try {
            stdout = anyStream;
            reader = new BufferedReader(new InputStreamReader(stdout));

            int i = 0;
            String line = null;
            while ((line = reader.readLine()) != null) {

                i++;
                String message = String.format("readAnyStreamAndWriteToLogger[%s]: = %s", i, line);
                appLogger.logError(TAG, message ,null);

                // Checked after logging, so the line that reaches the limit is itself logged; a
                // limit of 0 or less still logs one line.
                if( i >= maxCountStringsToExit ) {
                    break;
                }
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "",ex);
        } finally {
            getFilesUtilsAll().safeCloseCloseable(new Closeable[]{stdout, reader});
        }
    }

    /**
     * Logs the first lines of the process output, then of its error stream. Any failure, including
     * a null process, is logged and swallowed, so startPlayerProcess still returns its Process.
     */
    protected void flushInputStreamReaderForSeveralStrings(IAppLogger appLogger, Process process, int maxCountStringsToExit) {

        try {
            Objects.requireNonNull(process);

            appLogger.logError(TAG, "process.getInputStream():start",null);
            readAnyStreamAndWriteToLogger(appLogger, process.getInputStream(), maxCountStringsToExit);
            appLogger.logError(TAG, "process.getInputStream():end",null);

            appLogger.logError(TAG, "process.getErrorStream():start",null);
            readAnyStreamAndWriteToLogger(appLogger, process.getErrorStream(), maxCountStringsToExit);
            appLogger.logError(TAG, "process.getErrorStream():end",null);

        } catch (Throwable ex) {
            appLogger.logError(TAG, "",ex);
        }
    }

    /**
     * Fills the options a player process needs, then rebuilds its folder: the folder is deleted
     * and recreated, the shared sources are copied in and the options are written as
     * spOptions.json. Static, so all inputs come from the parameters and global config rather than
     * instance fields.
     */
    public static PlayerProcessOptions prepareAndSavePlayerProcessOptions(Path fullPathToLibVlcLoc, Path spPlayerSourceFullLoc, Path fullPathToProcessFolder, String playerProcessName) throws Throwable { //в случае ошибки исключение выбрасывается выше
        PlayerProcessOptions playerProcessOptions = new PlayerProcessOptions();
        playerProcessOptions.setPlayerProcessName(playerProcessName);
        {

            //setPlayerProcessOptions
            String myProcessId = ProcessesUtil.getInstance().getMyOwnProcessIdAsSafe(getAppLogger());
            playerProcessOptions.setServerProcessId(myProcessId);
            playerProcessOptions.setFullPathToLibVlc(fullPathToLibVlcLoc.toString());
            playerProcessOptions.setFullPostUrl(FmWebServer.getUrlForSeparatePlayerProcesses());
            playerProcessOptions.setUrlToRenderHlsFiles(FmWebServer.getUrlToRenderHlsFiles());

            playerProcessOptions.setHostForClientWebServer(NetUtils.getIPAddress());

            // Ports come from a window that starts at the configured working port and ends 30
            // above it; the range check throws if the returned port lies outside it.
            int minPort = Config.getInstance().getStartWorkingPort30Count();
            int maxPort = minPort + 30;
            int lastFreePort = SPAudioPlayerProvider.determineLastFreePort(minPort, maxPort);
            AnyValueCheckers.throwIfValueNotInRangeForInt(lastFreePort, minPort, maxPort);

            playerProcessOptions.setPortForClientWebServer(lastFreePort);

            playerProcessOptions.setRendererPathForCmdByServerHandler("/cmdbyserverhandler/");
            playerProcessOptions.setFullPathForMyFolder(fullPathToProcessFolder.toFile().getAbsolutePath());

            boolean debugMode = RestartHelper.isJavaInDebugMode();
            playerProcessOptions.setDebugMode(debugMode);

            playerProcessOptions.setFullPathToSkinFolder(Config.getSkinFolder().getAbsolutePath());
            playerProcessOptions.setSkinFolder(SPAudioPlayerProvider.determineShortSkinFolderByInterface());
            playerProcessOptions.setFileCacheFolder(Config.getFileCacheFolder().getAbsolutePath());

            long lhwnd = determineLhwndServerWindow();
            playerProcessOptions.setLhwndServerWindow(lhwnd);

            playerProcessOptions.setVersionName(BuildConfigHelper.getInstance().getVersionName());
        }

        // The JSON is built before the folder is touched, so a serialization error leaves any
        // existing folder as it was.
        JSONObject jsonObject = playerProcessOptions.createJsonByMe(Provider.getAppWrapper().getJacksonMapper());
        // Deleting first means spOptions.json is written to a new file; this matters because only
        // CREATE is passed below, and without TRUNCATE_EXISTING an older, longer file would keep
        // its trailing bytes.
        FileUtils.deleteRecursive(fullPathToProcessFolder.toFile());
        fullPathToProcessFolder.toFile().mkdirs();

        getFilesUtilsAll().setAccessForFileForMacUsingProcessBuilderWithWaiting(Provider.getAppLogger(), fullPathToProcessFolder.toString());
        getFilesUtilsAll().waitWhenFolderWillBeCreated(getAppLogger(), fullPathToProcessFolder.toString());

        // Copies the entries of the shared source folder, so prepareVlsSources must have filled it
        // first.
        getFilesUtilsAll().copyToDirectory(getAppLogger(), Arrays.asList(spPlayerSourceFullLoc.toFile().listFiles()), fullPathToProcessFolder.toFile());

        Path fullPathToOptions = fullPathToProcessFolder.resolve("spOptions.json");
        // Files.write writes the JSON as one line followed by the platform line separator.
        Files.write(fullPathToOptions, Arrays.asList(jsonObject.toString()), StandardOpenOption.CREATE);

        // The access helper runs a second time, now that the folder holds the copied files and the
        // options file.
        getFilesUtilsAll().setAccessForFileForMacUsingProcessBuilderWithWaiting(Provider.getAppLogger(), fullPathToProcessFolder.toString());

        return playerProcessOptions;
    }

    protected static long determineLhwndServerWindow() throws Throwable { //в случае ошибки исключение выбрасывается выше

        ThreadType.checkNoVisualThread();

        Model<Long> lhwndModel = new Model<>(0L);
        long rawHandle = 0L;
        lhwndModel.setObject(rawHandle);

        return lhwndModel.getObject();
    }

    public static JavaSystemProps getJavaSystemProps() {
        return JavaSystemProps.getInstance();
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    /**
     * Picks the skin subfolder name by design version: the no-net-clients and simple-design-1
     * providers supply one, while NET_CLIENTS and any other version leave it empty.
     */
    public static String determineShortSkinFolderByInterface() throws Throwable { //в случае ошибки исключение выбрасывается выше
        ThreadType.checkNoVisualThread();

        String shortSkinfolder = "";
        DesignVersion designVersion = BuildConfigHelper.getInstance().getDesignVersion();
        if( designVersion == DesignVersion.NO_NET_CLIENTS ) {
            shortSkinfolder = getIMain().getINoNetClientsDesignProvider().getShortSkinFolder();
        } else if( designVersion == DesignVersion.NET_CLIENTS ) {

        } else if( designVersion == DesignVersion.SIMPLE_DESIGN_1 ) {
            shortSkinfolder = getIMain().getISimpleDesign1Provider().getShortSkinFolder();
        }
        return shortSkinfolder;
    }

    protected static IMain getIMain() {
        return DesktopProvider.getMainWrapper();
    }

    /**
     * Returns a port for a player's client web server and remembers the next one, all under the
     * lock on lastFreePortModel, so concurrent callers do not hand out the same port. The search
     * starts at the stored next port when it is above minPort, else at minPort. Example: with
     * minPort 5000 and the model at -1, the search starts at 5000; if 5000 is free it is returned
     * and 5001 is stored, so the next call starts at 5001.
     */
    public static int determineLastFreePort(int minPort, int maxPort) {

        int lastFreePort = minPort;
        synchronized (lastFreePortModel) {

            if(lastFreePortModel.getObject() > lastFreePort){
                lastFreePort = lastFreePortModel.getObject();
            }

            lastFreePort = getHttpUtils().defineFirstFreePortAsSafe(getAppLogger(), lastFreePort, minPort, maxPort);
            lastFreePortModel.setObject(lastFreePort + 1);
        }

        return lastFreePort;
    }

    /**
     * Increments the shared counter under its lock and appends it to the prefix, so the first name
     * is the prefix plus 1, e.g. playerProcAudio_1.
     */
    public static String createPlayerProcessName(String processNameStart){
        long nextIndex = 0L;
        synchronized (playerProcessIndexModel) {
            nextIndex = playerProcessIndexModel.getObject();
            nextIndex++;
            playerProcessIndexModel.setObject(nextIndex);
        }

        String result = processNameStart + nextIndex;
        return result;
    }

    protected static FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    protected static PlayersHolder getPlayersHolder(){
        return PlayersHolder.getInstance();
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Starts one player and registers it with PlayersHolder, returning true only when registration
     * succeeded; errors are logged and yield false. The creation counter is updated in finally, so
     * failed attempts also count toward the restart limit. The debug report is logged afterwards
     * even when playerProcessState is still null.
     */
    protected boolean createNewPlayerAsSafe(ObjectMapper jacksonMapper) { //если ошибка - то просто оставляем так, за одну попытку не выходит

        //заносим в коллекцию долговечных плееров
        PlayerProcessState playerProcessState = null;
        boolean successAddedToIniotializingPlayersModel = false;

        try {
            playerProcessState = prepareSourcesFtStartOnePlayer();

            //проверим еще жив ли процесс, успел ли он запуститьтся вообще??
            boolean processAlive = PlayerProcessState.isProcessAlive(playerProcessState);
            // A process that has already exited is treated as a failure here instead of being
            // registered.
            if( !processAlive ) {
                throw new Exception("OOPS! The process can not be created by something .. Something wrong. Read logs.");
            }

            long lastCommunicationTime = System.currentTimeMillis() + 40000; //на 40 секунд дольше, чтобы начался инит, а потом уже откинулся как протрухший
            successAddedToIniotializingPlayersModel = getPlayersHolder().addNewPlayerAsSafe(getAppLogger(), playerProcessState, lastCommunicationTime);

        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "" ,ex);
        } finally {
            //обновляем значения по количеству раз запущенных плееров
            spPlayersCountFtTimeModel.getObject().updateValuesAfterSPPlayerCreating();
        }

        //добавляем сведения в лог-файл
        addDebugInfoAboutStartedPlayerAsSafe(jacksonMapper, playerProcessState, successAddedToIniotializingPlayersModel);
        return successAddedToIniotializingPlayersModel;
    }

    /**
     * Builds the start report and logs it in finally, so whatever part was built before an error
     * is still written, after the error itself.
     */
    protected void addDebugInfoAboutStartedPlayerAsSafe(ObjectMapper jacksonMapper, PlayerProcessState playerProcessState, boolean successAddedToIniotializingPlayersModel){

        StringBuilder sb = new StringBuilder("");
        try{
            ThreadType.checkNoVisualThread();

            sb.append("Info about createNewPlayerAsSafe():");
            StringBuilder sbInfo = PlayerProcessState.getInfoAboutStartingProcess(getAppLogger(), jacksonMapper, playerProcessState);
            sb.append("\n").append(sbInfo);
            sb.append("\n").append("successAddedToIniotializingPlayersModel = "+ successAddedToIniotializingPlayersModel);

        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "" ,ex);
        } finally {
            getAppLogger().logError(TAG, sb.toString(),null);
        }
    }

    protected ObjectMapper getJacksonMapper(){
        return Provider.getAppWrapper().getJacksonMapper();
    }

    protected ProcessesUtil getProcessesUtil(){
        return ProcessesUtil.getInstance();
    }

    /**
     * True when the absolute path of folderToCheck equals one of the strings exactly; a null
     * folder or an empty list gives false. Paths are compared as text, so another spelling of the
     * same folder does not match.
     */
    protected static boolean isFolderInList(File folderToCheck, List<String> fullPaths){

        boolean folderInList = false;
        if( !CollectionUtilsFm.isEmpty(fullPaths) && (folderToCheck != null) ) {
            final String fileAbsolutePath = folderToCheck.getAbsolutePath();
            for (String fullPath : fullPaths) {
                if( ObjectUtils.nullSafeEquals(fullPath, fileAbsolutePath) ){
                    folderInList = true;
                    break;
                }
            }
        }

        return folderInList;
    }

    /**
     * One pass of the player supervision loop. Example: with maxActiveAudioPlayersCount 2 and one
     * active audio player left after dead ones are moved out, one creation is attempted. Each step
     * is preceded by throwHandledStopThreadExceptionIfNecessary and a standard sleep. Returns true
     * if at least one new player was registered.
     */
    public boolean startNewPlayerIfNeed(ThreadSleepBreaker threadSleepBreaker) throws Throwable {
        ThreadType.checkNoVisualThread();
        //проверка - сколько еще запустить новых плееров, если меньше, чем есть - запускаем

        boolean newPlayerWasCreated = false;

        //а сколько активных сейчас плееров
        //*1//переносим из ссылок, чьи проивоположные процессы умерли, в группу неактивных ссылок на плееры

        getPlayersHolder().movePlayersToNoActiveIfNeed(getAppLogger(), threadSleepBreaker);

        int activePlayersSize = getPlayersHolder().getActivePlayersSizeByType(true);

        if( activePlayersSize < getPlayersHolder().maxActiveAudioPlayersCount) {
            int countPlayerToCreate = getPlayersHolder().maxActiveAudioPlayersCount - activePlayersSize;
            for( int i = 0; i < countPlayerToCreate; i++) {

                threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
                threadSleepBreaker.sleepForStandardInterval();

                boolean successCreated = createNewPlayerAsSafe(getJacksonMapper());
                if( successCreated  ) {
                    newPlayerWasCreated = true;
                }
            }
        }

        //2*//проверяем, не слишком ли часто пересоздаются плееры

        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
        threadSleepBreaker.sleepForStandardInterval();

        // The model gets back the same tracker object, reset or not; if the limit is reached, the
        // app restart is requested from inside this call.
        spPlayersCountFtTimeModel.setObject( checkReCreatingPlayersProcessAsSafe(AppCloseSource.SPAudioPlayerProvider_startNewPlayerIfNeed, spPlayersCountFtTimeModel.getObject()) );

        //3*//неактивным ссылкам отправляем команду смерти
        getPlayersHolder().sendLetsDieCommnadToNoActivePlayers(getAppLogger());

        //4*//удаляем папки неактивных плееров, сохранив их логи
        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
        threadSleepBreaker.sleepForStandardInterval();
        // Runs after the die command; only folders not listed by PlayersHolder are removed.
        deleteFolderForNoActivePlayers(spPlayersFull);

        return newPlayerWasCreated;
    }

    /**
     * Checks the recreate limit and returns the same tracking object. Example: a count of five at
     * 3 minutes after the start time gives a 180000 ms difference, at most 300000, so the app is
     * restarted; the same count at 6 minutes resets the tracker instead. Below five creations
     * nothing changes. Errors are logged and swallowed.
     */
    public static SPPlayersCountFtTime checkReCreatingPlayersProcessAsSafe(AppCloseSource appCloseSource, SPPlayersCountFtTime spPlayersCountFtTime) {

        try {
            if( spPlayersCountFtTime.getCreatedSPPlayersCount() >= MAX_SP_PLAYERS_COUNT_PER_5_MINUTES ) { //мы можем загоняться и запускать без конца

                long diffTimeMs = System.currentTimeMillis() - spPlayersCountFtTime.getStartTimeMs();
                if( diffTimeMs <= MINUTES_5_MS ) {
                    //перезапускаем всю прогу, все равно что-то зависло
                    AppManager.getInstance().restartApp(appCloseSource, 0);
                } else {
                    //обнуляемся, можно опять запускать плееры
                    spPlayersCountFtTime.resetMe();
                }
            }
        } catch (Throwable ex) { //не всплывет выше
            getAppLogger().logError(TAG, "" ,ex);
        }

        return spPlayersCountFtTime;
    }

    protected static HttpUtils getHttpUtils() {
        return HttpUtils.getInstance();
    }

    /**
     * Copies or zips the sp.logs folder of srcFolder into destFolder, creating destFolder if
     * needed. Nothing happens when srcFolder is not a directory or has no sp.logs. Empty arguments
     * and any error are logged and swallowed.
     */
    public static void copyLogsFromSrcToDestIfPossibleAsSafe(String srcFolder, String destFolder, boolean needToArchiveAsZip) {
        //копируем логи или архивируем их в zip

        try {
            ThreadType.checkNoVisualThread();

            AnyValueCheckers.throwIfTrue( StringUtils.isEmpty(srcFolder) );
            AnyValueCheckers.throwIfTrue( StringUtils.isEmpty(destFolder) );

            File srcFolderAsFile = new File(srcFolder);
            if( srcFolderAsFile.isDirectory() ) {
                File spLogsFolder = new File(srcFolder, SP_LOGS_FOLDER_NAME);
                boolean spLogsFolderExists = spLogsFolder.exists();
                if( spLogsFolderExists ) {

                    File spLogsFolderFull = new File(destFolder);
                    spLogsFolderFull.mkdirs();

                    if( needToArchiveAsZip ) {
                        //пытаемся создать, обработчик исключений примет решение - что тут делать в случае чего
                        String archiveName = spLogsFolderFull + File.separator + new SimpleDateFormat(ARCHIVE_LOG_DATE_FORMAT).format(new Date()) + "_" + srcFolderAsFile.getName() + ".zip";
                        ZipUtil.createZip(Provider.getAppLogger(), archiveName, Arrays.asList(new File[]{spLogsFolder}));

                    } else {
                        getFilesUtilsAll().copyDirectory(Provider.getAppLogger(), spLogsFolder, spLogsFolderFull);
                    }
                }
            }

        } catch (Throwable ex) { //не всплывет выше
            getAppLogger().logError(TAG, "" ,ex);
        }
    }

    /**
     * Copies the sp.logs folder of each subfolder whose name starts with playerProcessNameStart
     * into targetPath/spPlayersFolderShort/<folderName>, uncompressed. With
     * needToDelSpPlayerFolder the target's files are cleared first; otherwise new logs are copied
     * over what is already there.
     */
    public static void collectLogsByAnySPPlayers(Path spPlayersFull, String spPlayersFolderShort, String playerProcessNameStart, String targetPathForCollectedLogs, boolean needToDelSpPlayerFolder) throws Throwable {
        ThreadType.checkNoVisualThread();

        //перебираем все папки из spplayers
        File[] folders = spPlayersFull.toFile().listFiles();
        if( !CollectionUtilsFm.isEmpty(folders) ) {
            File targetFolder = new File(targetPathForCollectedLogs + File.separator + spPlayersFolderShort);
            //делаем чистой папку для копирования логов
            if(needToDelSpPlayerFolder) {
                FileUtils.deleteFolderFiles(targetFolder);
                targetFolder.mkdirs();
            }

            for( File folder : folders) {
                if( folder.isDirectory() ) {
                    String folderName = folder.getName();
                    if( folderName.startsWith(playerProcessNameStart) ) {

                        File destFolder = new File(targetFolder, folderName);

                        copyLogsFromSrcToDestIfPossibleAsSafe(folder.getAbsolutePath(), destFolder.getAbsolutePath(), false);
                    }

                }
            }
        }

    }

    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    /**
     * Applies collectLogsByAnySPPlayers to this provider's spplayers folder and audio prefix;
     * needs init to have set spPlayersFull.
     */
    public void collectLogsBySPPlayers(String targetPathForCollectedLogs, boolean needToDelSpPlayerFolder) throws Throwable {
        ThreadType.checkNoVisualThread();

        collectLogsByAnySPPlayers(spPlayersFull, SPPLAYERS_FOLDER_SHORT, AUDIO_PLAYER_PROCESS_NAME_START, targetPathForCollectedLogs, needToDelSpPlayerFolder);
    }

    //если удаляем папки плеера - то нужно заранее сохранить логи
    public static void deleteFolderForNoActivePlayers(Path spPlayersFull) throws Throwable {
        // Each entry of the spplayers folder that is not listed by PlayersHolder has its logs
        // zipped into spPlayersDeadLogs under the log directory and is then deleted. A failed
        // delete is logged and the loop moves on to the next entry.
        File logSources = Config.getLogDir(null);
        final File folderPlayersDeadLogsFull = new File(logSources, "spPlayersDeadLogs");

        folderPlayersDeadLogsFull.mkdirs();

        File[] files = spPlayersFull.toFile().listFiles();

        if( files != null && files.length > 0 ) {

            // Fetched once before the loop and compared against each entry by exact absolute path.
            List<String> fullPathToActivePlayerFolders = getPlayersHolder().getFullPathsToPlayerFoldersForInInitFtActivePlayers();

            for( File fileToCheck : files ) {
                boolean folderInList = isFolderInList(fileToCheck, fullPathToActivePlayerFolders);
                if( !folderInList ) {
                    //folderToCheck - отсутствует в списке - значит удаляем эту папку, но копируем ее логи
                    copyLogsFromSrcToDestIfPossibleAsSafe(fileToCheck.getAbsolutePath(), folderPlayersDeadLogsFull.getAbsolutePath(), true);
                    try {
                        FileUtils.deleteRecursive(fileToCheck);
                    } catch (Throwable ex) { //не всплывет выше
                        getAppLogger().logError(TAG, "" ,ex);
                    }
                }
            }
        }
    }

}
