/*
 * Builds an operating-system command that relaunches the running player and, for a restart,
 * registers it as a JVM shutdown hook before asking the application manager to close. On Mac or
 * Unix the command is a fixed start-script path. Elsewhere it is assembled from the lines of
 * startPlayer.bat that contain "start ", and that file is found in the parent of the running jar's
 * directory. Restart commands get fresh crash counters after any earlier ones are removed, while
 * start commands forward /rootdir instead. In service mode the process is only closed and no
 * relaunch command is registered.
 */
package com.fm.desktop.common.helpers;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.AppCloseSource;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.CrashInfo;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

public class RestartHelper {

    private static final String TAG = RestartHelper.class.getSimpleName();
    /**
     * Property holding the main class or jar path followed by the program arguments; every jar
     * check below searches it for ".jar".
     */
    private static final String SUN_JAVA_COMMAND = "sun.java.command";
    /**
     * Prefix matched in VM arguments so the module path after it can be wrapped in quotes for JDK
     * 17 builds.
     */
    private static final String MODULE_PATH_CMD = "--module-path=";

    /**
     * Agent flags are dropped when VM arguments are copied and are taken as the sign of a debugger
     * or agent in isJavaInDebugMode.
     */
    private static final String AGENTLIB_CMD = "-agentlib";
    private static final String JAVAAGENT_CMD = "-javaagent";
    private static final String JAR_FILE_EXT = ".jar";
    private static final String JAR_CMD = "-jar";
    private static final String CLASS_PATH_CMD = "-cp";
    private static final String JAVA_CLASS_PATH = "java.class.path";

    /**
     * Written into the application folder by createFmAutoStartBat.
     */
    private static final String  FM_AUTO_START_BAT = "PlayerCPWAutoStart.bat";
    /**
     * Looked up in the parent of the directory that holds the running jar.
     */
    private static final String  START_PLAYER_BAT_WIN_SHORT = "startPlayer.bat";

     private static final String  FM_START_SH = "/usr/local/bin/avfmplayer";

    public static void restartApplication(AppCloseSource appCloseSource, Runnable runBeforeRestart,
                                          CrashInfo crashInfo, String javaPath, String consoleSplitter) {
        try {
            // In service mode nothing is relaunched from here; the application is only closed.
            if (RestartHelper.getArgsHelper().isService()) {
                closeApplication(appCloseSource, runBeforeRestart);
            } else {
                // Built before the hook is registered, so an error while building reaches the
                // outer catch and no hook is added.
                final String cmd =
                        RestartHelper.buildRestartCommand(crashInfo, javaPath, consoleSplitter);

                // the restart command is executed once the application is shutting down
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        try {
                            String message = String.format("Finished Restarting Command = %s", cmd);
                            RestartHelper.getAppLogger().logError(TAG, message, null);
                            Runtime.getRuntime().exec(cmd);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The hook fires only once the JVM starts shutting down, so this close must come
                // after the hook is registered.
                closeApplication(appCloseSource, runBeforeRestart);
            }
        } catch (Throwable e) {
            // Any failure while building, registering or closing is logged and not rethrown to the
            // caller.
            getAppLogger().logError(TAG, "Error while trying to restart the application", e);
        }
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected static ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    public static ArgsHelper getArgsHelper() {
        return ArgsHelper.getInstance();
    }

    private static void closeApplication(AppCloseSource appCloseSource, Runnable runBeforeRestart) {
        // A null callback is skipped; otherwise it runs synchronously on the caller's thread
        // before the close request.
        if (runBeforeRestart != null) runBeforeRestart.run();

        // Closes through the application manager, passing 100 as the second argument.
        AppManager.getInstance().closeApplicationWithState2(appCloseSource, 100);
    }

    /**
     * returns command used for restarting current Player
     * @param crashInfo - crash parameters to append, may be null
     * @param javaPath
     * @param consoleSplitter - need to split JRE path if contains spaces in directory or file names
     * @return
     * @throws Throwable
     */
    public static String buildRestartCommand(CrashInfo crashInfo, String javaPath, String consoleSplitter) throws Throwable {
        String cmd = "";

        // A null or empty javaPath yields an empty string, not null, and nothing else is built.
        if (!isValidateJavaPath(javaPath))
            return cmd;

        StringBuffer cmdBuffer = createStartCommand(javaPath, consoleSplitter, true);
        // Crash parameters are added only to restart commands; for example "... /crashcount=2 b"
        // becomes "...  b /crashcount=3 /crashtime=<start>", so repeated restarts never stack two
        // counters.
        if (crashInfo != null) processCrashParams(cmdBuffer, crashInfo);
        cmd = cmdBuffer.toString();
        return cmd;
    }

    public static String buildStartCommand(String javaPath, String consoleSplitter) throws Throwable {
        String cmd = "";

        if (!isValidateJavaPath(javaPath))
            return cmd;

        // Passes false so no program arguments from the current process are copied; unlike a
        // restart, no crash parameters are added.
        StringBuffer cmdBuffer = createStartCommand(javaPath, consoleSplitter, false);

       // /rootdir is forwarded as "/rootdir=value" with the value between splitters, for example
       // "/rootdir="D:\my data"", so a path with spaces stays one argument.
       if (ArgsHelper.getInstance().argExists("/rootdir")){
           String argRootDir = ArgsHelper.getInstance().getArgValue("/rootdir");
           cmdBuffer.append(" ").append("/rootdir").append("=").append(consoleSplitter).append(argRootDir).append(consoleSplitter);
       }

       cmd = cmdBuffer.toString();
        return cmd;
    }

    /**
     * Only gates building: the Unix and bat-file branches take their command from the script path
     * or the bat file, not from javaPath.
     */
    private static boolean isValidateJavaPath(String javaPath) {
        if (javaPath==null || javaPath.isEmpty()) {
            getAppLogger().logError(TAG,
                    "restartApplication(): cannot restart application because JRE path is not determined",
                    null);
            return false;
        }
        return true;
    }

    private static StringBuffer createStartCommandWin(String javaPath, String splitter,
                                                      boolean isAddFinallyProgramArg) throws Throwable {
        // Splitter and flag are passed through but the bat-file builder does not read them.
        return createStartCommandWinNew(javaPath, splitter, isAddFinallyProgramArg);
    }

    /***
     * Builds the start command from the "start " lines of startPlayer.bat
     * @param javaPath
     * @param splitter
     * @param isAddFinallyProgramArg
     * @return
     */
    private static StringBuffer createStartCommandWinNew(String javaPath, String splitter,
                                                         boolean isAddFinallyProgramArg) throws Throwable {
        StringBuffer cmd = new StringBuffer() ;

        // Null when the process was not started from a jar or the bat file is missing; the buffer
        // then stays empty.
        File startPlayerBatFull = findStartPlayerBatWhenJarFileIsRunning();
        if (startPlayerBatFull != null){
            List<String > lines = Files.readAllLines(startPlayerBatFull.toPath());
            if (!CollectionUtilsFm.isEmpty(lines)){
                // For a bat with lines "@echo off" and "start javaw -jar p.jar", only the second
                // matches and the result is "cmd.exe /c start javaw -jar p.jar".
                for (String line : lines){
                    // Null lines are turned into empty strings so the contains check cannot throw.
                    line = getConvertUtils().convertNullToEmptyString(line);
                    if (line.contains("start ")){
                            cmd.append("cmd.exe /c ");
                        cmd.append(line);
                    }
                }
            }
        }
        return cmd;
    }

    /**
     * Builds "<splitter>java<splitter> <vm args> " followed by either a -jar or a -cp part, chosen
     * by whether ".jar" occurs after the first character of the launch command.
     */
    private static StringBuffer createStartCommandWinOld(String javaPath, String splitter,
                                                         boolean isAddFinallyProgramArg) {
        // quotes needed in case executed file has spaces in a directory name
        StringBuffer vmArgsOneLine = getVmArgsOneLine();
        StringBuffer cmd = new StringBuffer(splitter
                + javaPath
                + splitter
                + " "
                + vmArgsOneLine);

        getAppLogger().logError(TAG,
                String.format("createStartCommandWin: cmd (unedited) = %s", cmd), null);

        String wholeCommand = System.getProperty(SUN_JAVA_COMMAND);
        getAppLogger().logError(TAG,
                String.format("System.getProperty(SUN_JAVA_COMMAND) = %s", wholeCommand), null);
        int pos = wholeCommand.indexOf(JAR_FILE_EXT);

            // pos > 0 rather than >= 0, so a command beginning with ".jar" takes the class-path
            // branch.
            if (pos > 0) {
                getAppLogger()
                        .logError(TAG,
                                String.format("pos = %s, wholeCommand.length() = %s,\n wholeCommand = %s",
                                        pos, wholeCommand.length(), wholeCommand),
                                null);
                addJarRunCommand(cmd, pos, wholeCommand, splitter, isAddFinallyProgramArg);
            } else {
                addClassRunCommand(cmd, wholeCommand, splitter, isAddFinallyProgramArg);
            }

        return cmd;
    }

    /**
     * True when ".jar" occurs after the first character, e.g. "player.jar /x" gives pos 6.
     */
    public static boolean startedAsJarFile(){
        boolean startedAsJar = false;
        String wholeCommand = System.getProperty(SUN_JAVA_COMMAND);
        getAppLogger().logError(TAG,
                String.format("System.getProperty(SUN_JAVA_COMMAND) = %s", wholeCommand), null);
        int pos = wholeCommand.indexOf(JAR_FILE_EXT);

        if (pos > 0){
          startedAsJar = true;
        }
        return startedAsJar;
    }

    /**
     * Only for JDK 17 builds; "--module-path=C:\lib fx" becomes "--module-path="C:\lib fx"" so the
     * path stays one argument. Everything after the prefix's length is treated as the path.
     */
    private static String correctArgForJdk17(String arg){
        String result = arg;

        boolean needToBuildToJdk17 = BuildConfigHelper.getInstance().isNeedToBuildToJdk17();
        if (needToBuildToJdk17){
            if (arg.contains(MODULE_PATH_CMD)){
                String path = arg.substring(MODULE_PATH_CMD.length());
                result = MODULE_PATH_CMD + "\"" + path + "\"";
            }
        }

       return result;
    }

    /**
     * The result is always the fixed script path; the launch command read here is only logged.
     */
    private static String defineFmStartShFile(){
        String result = FM_START_SH;

        String wholeCommand = System.getProperty(SUN_JAVA_COMMAND);
        getAppLogger().logError(TAG,
                String.format("System.getProperty(SUN_JAVA_COMMAND) = %s", wholeCommand), null);
        wholeCommand.indexOf(JAR_FILE_EXT);
        return result;
    }

    private static StringBuffer createStartCommand(String javaPath, String splitter,
                                                   boolean isAddFinallyProgramArg) throws Throwable {
        StringBuffer cmd = null ;

        // On Mac or Unix the command is the script path alone, with no VM or program arguments.
        if (OSValidator.getInstance().isMacOrUnixAndNotAndroid()){
            String startShFile = defineFmStartShFile();
            cmd = new StringBuffer(startShFile);
        } else {
            cmd = createStartCommandWin(javaPath, splitter, isAddFinallyProgramArg);
        }
        return cmd;
    }

    public static boolean isJavaInDebugMode(){
        boolean debugMode = false;
        List<String> vmArguments =
                ManagementFactory.getRuntimeMXBean().getInputArguments();
        StringBuffer vmArgsOneLine = new StringBuffer();
        // Stops at the first VM argument containing either agent flag, e.g. "-agentlib:jdwp=...".
        for (String arg : vmArguments) {
            if (arg.contains(AGENTLIB_CMD) || arg.contains(JAVAAGENT_CMD)) {
                debugMode = true;
                break;
            }
        }
        return debugMode;
    }

    private static StringBuffer getVmArgsOneLine(){
        List<String> vmArguments =
                ManagementFactory.getRuntimeMXBean().getInputArguments();
        StringBuffer vmArgsOneLine = new StringBuffer();
        // Every kept argument is followed by a space, so the buffer ends with one that separates
        // it from the -jar or -cp part appended next.
        for (String arg : vmArguments) {
            // agent arguments are skipped
            if (!arg.contains(AGENTLIB_CMD)
                                 && !arg.contains(JAVAAGENT_CMD)) {
                String argCorrected = correctArgForJdk17(arg);
                vmArgsOneLine.append(argCorrected);
                vmArgsOneLine.append(" ");
            }
        }
        return vmArgsOneLine;
    }

    private static void addJarRunCommand(StringBuffer cmd, int pos,
                                         String wholeCommand, String splitter, boolean isAddFinallyProgramArg) {
        String params = "";
        // For "C:\p\player.jar /a /b", pos is 11, so command is "C:\p\player.jar" (up to index 15)
        // and params is "/a /b" (from index 16).
        String command = wholeCommand.substring(0, pos + JAR_FILE_EXT.length());

        // Requires at least two characters after ".jar"; a single trailing space leaves params
        // empty.
        if (wholeCommand.length() - 1 > pos + JAR_FILE_EXT.length()) {
            params = wholeCommand.substring(pos + JAR_FILE_EXT.length() + 1, wholeCommand.length());
        }

        // The jar path is wrapped in the splitter so a directory with spaces stays one argument.
        cmd.append(JAR_CMD)
                .append(" ")
                .append(splitter)
                .append(new File(command).getPath())
                .append(splitter);

        // need to restart with same params
        // i.e. started application need be include finally started app params
        if (isAddFinallyProgramArg && !params.isEmpty()) {
            String[] paramsArr = params.split(" ");
            for (int i = 0; i < paramsArr.length; i++) {
                cmd.append(" ");
                cmd.append(paramsArr[i]);
            }
        }
        getAppLogger().logError(TAG, String.format("wholeCommand = %s, command = %s, params = %s",
                wholeCommand,
                command,
                params), null);

    }

    private static void addClassRunCommand(StringBuffer cmd, String wholeCommand, String splitter, boolean isAddFinallyProgramArg) {
        // The first space-separated token is the main class; the rest are program arguments, e.g.
        // "pkg.Main /a" gives "-cp <splitter>classpath<splitter> pkg.Main /a".
        String[] mainCommand = wholeCommand.split(" ");
        cmd.append(CLASS_PATH_CMD)
                .append(" ")
                .append(splitter)
                .append(System.getProperty(JAVA_CLASS_PATH))
                .append(splitter)
                .append(" ")
                .append(mainCommand[0]); // The main class


        // need to restart with same params
        // i.e. started application need be include finally started app params
        if (isAddFinallyProgramArg) {
            for (int i = 1; i < mainCommand.length; i++) {
                cmd.append(" ");
                cmd.append(mainCommand[i]);
            }
        }
    }

    private static void processCrashParams(StringBuffer cmd, CrashInfo crashInfo) {
        // Old values are removed first so the appended pair is the only one in the command.
        checkDelParam(cmd, "/crashcount");
        checkDelParam(cmd, "/crashtime");

        if (crashInfo != null) {
            cmd.append(" ");
            cmd.append("/crashcount");
            cmd.append("=");
            // Appends " /crashcount=<count> /crashtime=<start time>" from the crash sequence
            // fields.
            cmd.append(crashInfo.crashSequenceCount);
            cmd.append(" ");
            cmd.append("/crashtime");
            cmd.append("=");
            cmd.append(crashInfo.crashSequenceStartTime);
        }
    }

    /**
     * Deletes only the first occurrence, from the name up to but not including the next space, or
     * to the end; "a /crashcount=2 b" becomes "a  b", keeping the space before it.
     */
    private static void checkDelParam(StringBuffer cmd, String paramName) {
        int paramIdx = cmd.indexOf(paramName);

        if (paramIdx >= 0) {
            int idx = cmd.indexOf(" ", paramIdx);

            if (idx >= 0)
                cmd.delete(paramIdx, idx);
            else cmd.delete(paramIdx, cmd.length());
        }
    }

    protected static JavaSystemProps getJavaSystemProps(){
	    return JavaSystemProps.getInstance();
	}

    /**
     * Returns null unless the process was started from a jar. For a jar at D:\app\lib\p.jar it
     * checks D:\app\startPlayer.bat, logging when it is absent.
     */
    public static File findStartPlayerBatWhenJarFileIsRunning() throws Throwable {
        File result = null;

        String wholeCommand = System.getProperty(SUN_JAVA_COMMAND);
        getAppLogger().logError(TAG,
                String.format("System.getProperty(SUN_JAVA_COMMAND) = %s", wholeCommand), null);
        int pos = wholeCommand.indexOf(JAR_FILE_EXT);

        if (pos > 0) {
            // Uses this class's code source, which is the jar itself, and its parent directory; a
            // malformed location URI propagates as an exception.
            Path jarDir = Paths.get(RestartHelper.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()).getParent();
            Path playerDir = jarDir.getParent();
            File startPlayerBatFile = playerDir.resolve(START_PLAYER_BAT_WIN_SHORT).toFile();
            boolean exists = startPlayerBatFile.exists();
            if (exists) {
                result = startPlayerBatFile;
            } else {
                String message = "We can't find file to start player!"
                        + String.format("\n The file [%s] is not found!\n exists = %s",
                        startPlayerBatFile.getAbsolutePath(), exists);
                getAppLogger().logError(TAG, message, null);
            }
        }
        return result;
    }

    /**
     * The file handle is always returned, even when an empty command means nothing was written.
     */
    public static File createFmAutoStartBat(String runAppCommand) throws Throwable {
        Path currDir = Provider.getPlatformWrapper().getFileStorage()
                .getApplicationFolder().toPath();

        File result = currDir.resolve(FM_AUTO_START_BAT).toFile();
        String message = String.format("full path to [%s]: \n %s", FM_AUTO_START_BAT, result.getAbsolutePath());
        getAppLogger().logError(TAG, message, null);

        if (!StringUtils.isEmpty(runAppCommand)) {
            if (result.exists()) {
                // Deleted first because writing with CREATE alone does not truncate, so a longer
                // old file would keep its tail.
                result.delete();
            }
            // The empty quoted title stops start from taking a quoted program path as the window
            // title; /I gives the new process the original environment.
            runAppCommand = " start \"\" /I " + runAppCommand;
            Files.write(result.toPath(), Arrays.asList(runAppCommand),
                    StandardOpenOption.CREATE);
            getAppLogger().logError(TAG, "the file\n" + result.getAbsolutePath() + "\n was created!" + result.getAbsolutePath(), null);
        }
        return result;
    }

}
