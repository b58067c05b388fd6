/*
 * Parses command-line arguments of the form key=value into a shared map and answers queries about
 * them. parseArgs must run before the query methods, and each call clears the map. On Windows, an
 * argument naming an existing file is read as a key=value file whose entries are merged over the
 * command-line ones. Elsewhere only key=value arguments are kept. Keys keep their leading slash,
 * so "/nogui=1" is stored as key "/nogui" with value "1".
 */
package com.fm.desktop.common.helpers;

import com.fm.desktop.common.core.AVLogSingleton;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArgsHelper {

    public static final String ARG_CRASHINFO_CRASH_TIME = "/crashtime";
    public static final String ARG_CRASHINFO_CRASH_COUNT = "/crashcount";

    public static final String ARG_KEY = "/key";
    public static final String ARG_MACHINE_KEY = "/machinekey";
    public static final String ARG_ROOTDIR = "/rootdir";
    public static final String ARG_CACHEDIR = "/cachedir";
    public static final String ARG_NOLAUNCH = "/nolaunch";
    public static final String ARG_NO_GUI = "/nogui";
    public static final String ARG_IS_SERVICE = "/is_service";
    /**
     * Separator passed to String.split for both arguments and file lines.
     */
    public static final String ARG_VAL_DELIMITER = "=";
    public static final String ARG_USER_HOME = "/userHome";
    public static final String ARG_PLAYER_UPDATER_TASK_NAME = "/playerUpdaterTaskName";


    /**
     * Filled only by parseArgs. A later duplicate of a key overwrites the earlier value.
     */
    private final HashMap<String, String> mArgs = new HashMap<>();

    private static ArgsHelper instance = null;

    private ArgsHelper() {
    }

    public static ArgsHelper getInstance() {
        if (instance == null) {
            instance = new ArgsHelper();
        }
        return instance;
    }

    public void parseArgs(String[] args) {
        mArgs.clear();

        boolean win = getOSValidator().isWindows();

        if (win) {
            parseArgsForWinOS(args);
        } else {
            List<String> argsAsList = getConvertUtils().convertArrayToList(args);
            String message = StringUtils.join(argsAsList, " ", false);
            System.out.println("args sources: " + message);
            // Only the first two parts are kept: "a=b=c" stores value "b". Both "/nolaunch" and
            // "/key=" split into a single part and are dropped, so argExists is true only for an
            // argument given with a value.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                String[] argParts = arg.split(ArgsHelper.ARG_VAL_DELIMITER);
                if (argParts.length >= 2) {
                    mArgs.put(argParts[0].trim(), argParts[1].trim());
                }
            }
        }

        //вывод всех параметров тут!!!
        StringBuilder sb = new StringBuilder();
        // The buffer already holds the heading, so every entry, the first included, starts on a
        // new line. Entry order follows the HashMap and is not fixed.
        sb.append("Args after parsing: ");
        for (String key : mArgs.keySet()) {
            String val = mArgs.get(key);
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("key: " + key).append(", value: " + val);
        }
        System.out.println(sb);
    }

    /**
     * Also clears the map itself, so it gives the same result when called directly.
     */
    protected void parseArgsForWinOS(String[] args) {
        mArgs.clear();
        List<String> argsAsList = getConvertUtils().convertArrayToList(args);
        String message = StringUtils.join(argsAsList, " ", false);
        System.out.println("args sources: " + message);

        String fullPropsFileName = null;
        for (String oneArg : argsAsList) {
            String oneArgLoc = getConvertUtils().convertNullToEmptyString(oneArg).trim();
            if (!StringUtils.isEmpty(oneArgLoc)) {
                // Any argument that is an existing path is taken as the settings file rather than
                // parsed. If several exist, the last one wins.
                boolean exists = new File(oneArgLoc).exists();
                if (exists) {
                    fullPropsFileName = oneArgLoc;
                } else {
                    String[] argParts = oneArgLoc.split(ArgsHelper.ARG_VAL_DELIMITER);
                    if (argParts.length >= 2) {
                        String key = argParts[0].trim();
                        String val = argParts[1].trim();
                        mArgs.put(key, val);
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(fullPropsFileName)) {
            // Merged last, so a key present in both the file and the command line takes the file's
            // value.
            mArgs.putAll(readIniFileAsSafe(fullPropsFileName));
        }
    }

    /**
     * Each line is split like an argument. A read failure is logged to the AV log and an empty map
     * is returned, leaving the command-line values untouched.
     */
    protected HashMap<String, String> readIniFileAsSafe(String fullPropsFileName) {
        HashMap<String, String> mArgsLoc = new HashMap<>();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Readed file with args:");
            List<String> lines = Files.readAllLines(Paths.get(fullPropsFileName));
            sb.append("\n").append(fullPropsFileName);
            sb.append("\n").append(StringUtils.join(lines, "\n", false));
            System.out.println(sb);
            for (String line : lines) {
                String[] argParts = line.split(ArgsHelper.ARG_VAL_DELIMITER);
                if (argParts.length >= 2) {
                    String key = argParts[0].trim();
                    String val = argParts[1].trim();
                    mArgsLoc.put(key, val);
                }
            }
        } catch (Throwable e) {
            String err = getConvertUtils().convertThrowableToString(e);
            AVLogSingleton.getInstance().addToAVLog("launch(args) caused exception: " + err);
        }
        return mArgsLoc;
    }

    public boolean argExists(String arg) {
        return mArgs.containsKey(arg);
    }

    public String getArgValue(String arg) {
        return mArgs.get(arg);
    }

    public Iterator<Map.Entry<String, String>> getArgsIterator() {
        return mArgs.entrySet().iterator();
    }

    /**
     * These accessors are protected so that a subclass can replace the utilities and the OS check.
     */
    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    /**
     * True unless /nogui holds a number above zero: "/nogui=1" gives false, while "/nogui=0" or no
     * /nogui gives true. A non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    public boolean isShowGui() {
        boolean showGui = true;
        if (argExists(ArgsHelper.ARG_NO_GUI)) {
            String valAsStr = getArgValue(ArgsHelper.ARG_NO_GUI);
            if (!StringUtils.isEmpty(valAsStr)) {
                Integer valAsInteger = Integer.valueOf(valAsStr);
                if (valAsInteger != null && valAsInteger.intValue() > 0) {
                    showGui = false;
                }
            }
        }
        return showGui;
    }

    /**
     * Same rule as isShowGui applied to /is_service, but a value above zero yields true.
     */
    public boolean isService() {
        boolean isServiceResult = false;
        if (argExists(ArgsHelper.ARG_IS_SERVICE)) {
            String valAsStr = getArgValue(ArgsHelper.ARG_IS_SERVICE);
            if (!StringUtils.isEmpty(valAsStr)) {
                Integer valAsInteger = Integer.valueOf(valAsStr);
                if (valAsInteger != null && valAsInteger.intValue() > 0) {
                    isServiceResult = true;
                }
            }
        }
        return isServiceResult;
    }

    /**
     * Returns an empty string when the argument is absent.
     */
    public String getPlayerUpdaterTaskName() {
        String valAsStr = "";
        if (argExists(ArgsHelper.ARG_PLAYER_UPDATER_TASK_NAME)) {
            valAsStr = getArgValue(ArgsHelper.ARG_PLAYER_UPDATER_TASK_NAME);
        }
        return valAsStr;
    }

    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

}
