/*
 * Keeps a process-wide cache of audio device state and refreshes it by running a console
 * executable from the DLL folder. The executable's output is split on a fixed delimiter and handed
 * to AudioDeviceInfoParser. Readers get the cached object through getAudioDeviceInfoCache, and
 * writers replace it with a fresh copy under the same lock on the model. A second path loads a
 * native library through JNA, reads one DevInfo structure, summarises its jacks into otherInfo and
 * stores the result the same way. Both refresh methods are synchronized on the class, so they
 * never run at once.
 */
package com.fm.desktop.common.tools.windows.helpers;

import com.fm.core.AudioDeviceInfo;
import com.fm.desktop.common.tools.windows.WindowsPlatformTools;
import com.fm.desktop.common.tools.windows.dll.AudioDeviceInfoLibrary;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.IAppLoggerEmpty;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.TaskWithProgress;
import com.sun.jna.Native;

import java.io.File;

public class AudioDeviceInfoHelper {

    private static final String TAG = AudioDeviceInfoHelper.class.getSimpleName();
    public static final String ADI_CSHARP_CONSOLE_EXE = "adiCSharpConsole.exe";
    /**
     * The tool's output is split on this string, and each piece is one chunk the parser scans for
     * key lines. It has to match what the executable prints between chunks.
     */
    private static final String DELIMITER = "01234567899876543210";


    /**
     * Set once the first load attempt fails. After that, initDll returns false without trying
     * again for as long as the process runs.
     */
    private static boolean dllLoadError = false;
    /**
     * Loaded lazily by initDll and reused afterwards; it stays null until the first successful
     * load.
     */
    private static AudioDeviceInfoLibrary deviceIL = null;


    /**
     * Seeded with a default AudioDeviceInfo, which readers get until the first refresh stores
     * another. Its monitor guards every read and replacement of the cached object.
     */
    private static final Model <AudioDeviceInfo> audioDeviceInfoModel = new Model<>(new AudioDeviceInfo());

    public static AudioDeviceInfo getAudioDeviceInfoCache() {
        AudioDeviceInfo result = null;
        // This lock pairs with the one in updateAudioDeviceInfoCache, so a reader gets either the
        // old object or the fully copied new one.
        synchronized (audioDeviceInfoModel){
            result = audioDeviceInfoModel.getObject();
        }
        return result;
    }


    /*
        Run the C# console tool to get info about the audio devices
     */
    public static void updateAudioDeviceInfo()throws Throwable {
        updateAudioDeviceInfoCSharp();
    }

    private static synchronized void updateAudioDeviceInfoCSharp() throws Throwable {

        ThreadType.checkNoVisualThread();

        final File exePath = new File(WindowsPlatformTools.getDllFolderPath(), ADI_CSHARP_CONSOLE_EXE);
        // A missing executable is logged and the method returns, leaving the cache as it was.
        if (!exePath.exists()) {
            final String message = String.format("The file to check audio jack \n %s \n was not found.",
                    exePath.getAbsolutePath());
            getAppLogger().logError(TAG, message, null);
            return;
        }


        // This is null when the tool prints nothing. The parser then returns a default
        // AudioDeviceInfo, and that default still replaces the cache.
        final String[] infoToParse = callAdiCSharpConsoleExeAsSafe(exePath);
        final AudioDeviceInfoParser parser = new AudioDeviceInfoParser();

        final AudioDeviceInfo parsedInfo = parser.parseFromStrings(infoToParse);

        updateAudioDeviceInfoCache(parsedInfo);

    }


    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    private static String[] callAdiCSharpConsoleExeAsSafe(File exePath) throws Throwable {

        ThreadType.checkNoVisualThread();
        String[] result = null;
        // The tool runs with its own folder as its working directory, so relative paths it uses
        // resolve next to it.
        final String dir = exePath.toPath().getParent().toString();
        final String fileName = exePath.getAbsolutePath();

        final ProcessBuilder processBuilder = new ProcessBuilder(fileName);
        // Standard error is merged into standard output, so the single stream read below holds
        // everything the tool prints.
        final Process process =
                processBuilder.
                        directory(new File(dir)).
                        redirectErrorStream(true).
                        start();
        final IAppLogger emptyIAppLogger = createEmptyAppLoggerInterface();
        // Output is collected into one StringBuilder by TaskWithProgress. The logger from
        // createEmptyAppLoggerInterface is passed in place of the application logger.
        final StringBuilder sb = TaskWithProgress.getInstance().flushInputStreamReader(process, null, emptyIAppLogger);

        if ((sb != null) && (sb.length() > 0)) {
            // For example, "muted=True" + DELIMITER + "currVolume=0.5" splits into two pieces. A
            // null or empty buffer leaves result null.
            result = sb.toString().split(DELIMITER);
        }
        return result;

    }

    protected static IAppLogger createEmptyAppLoggerInterface(){
        return new IAppLoggerEmpty();
    }



    private static synchronized void updateAudioDeviceInfoOld() {

        final File dllPath = new File(WindowsPlatformTools.getDllFolderPath(), AudioDeviceInfoLibrary.DLL_NAME);
        if (!dllPath.exists()){
            getAppLogger().logError(TAG, "dll file not found", null);
            return;
        }

        // Returns false on every call after a failed load, so a library that failed to load is not
        // loaded again on each refresh.
        if (initDll(dllPath)) {
            try {

                AudioDeviceInfoLibrary.DevInfo.ByValue deviceInfo = deviceIL.getDeviceInfo();
                AudioDeviceInfo audioDeviceInfo = new AudioDeviceInfo();
                audioDeviceInfo.supportDeviceInfo = true;

                // The native mute value is an int; only exactly 1 counts as muted.
                audioDeviceInfo.mute = deviceInfo.mute == 1;
                audioDeviceInfo.volume = deviceInfo.volume;

                collectAudioJacksInfo(deviceInfo, audioDeviceInfo);

                // The cache stores a copy made from Java-side values, so freeing the native struct
                // next does not affect it.
                updateAudioDeviceInfoCache(audioDeviceInfo);

                deviceIL.freeDeviceInfo(deviceInfo);

            } catch (Throwable e) {
                getAppLogger().logError(TAG, "updateAudioDeviceInfo() error: ", e);
            }
        }

    }

    private static boolean initDll(File dllPath) {
        if (dllLoadError) return false;
        // This method is not synchronized itself; here it is reached only through the synchronized
        // updateAudioDeviceInfoOld.
        if (deviceIL == null) {
            try {
                deviceIL = Native.loadLibrary(dllPath.getAbsolutePath(), AudioDeviceInfoLibrary.class);
                return true;
            } catch (Throwable e) {
                dllLoadError = true;
                getAppLogger().logError(TAG, "initDll() error: ", e);
                return false;
            }
        }
        return true;
    }


    private static void collectAudioJacksInfo(AudioDeviceInfoLibrary.DevInfo.ByValue devInfo, AudioDeviceInfo audioDeviceInfo) {
        final StringBuilder otherInfo = new StringBuilder();
        otherInfo.append("id = ").append(devInfo.id)
                .append(", name = ").append(devInfo.name)
                .append(", state = ").append(devInfo.state);

        // With jackCount 0 or below, otherInfo ends up as, for example, "id = X, name = Y, state =
        // 1, jack_info = {No jacks found}", and jackStatus is left at its default.
        if (devInfo.jackCount > 0) {
            try{
                // toArray reads jackCount consecutive structures starting at jinfo. If this
                // throws, the error is logged and both otherInfo and jackStatus stay unset.
                final AudioDeviceInfoLibrary.JackInfo[] jacks = (AudioDeviceInfoLibrary.JackInfo[]) devInfo.jinfo.toArray(devInfo.jackCount);
                collectInfoOnEachConfirmedJack(jacks, audioDeviceInfo, otherInfo);
            }catch (Throwable e) {
                getAppLogger().logError(TAG, "JackInfo[] jacks: ", e);
            }
        } else {
            audioDeviceInfo.otherInfo = otherInfo.append(", jack_info = {No jacks found}").toString();
        }
    }


    private static void collectInfoOnEachConfirmedJack(AudioDeviceInfoLibrary.JackInfo[] jacks, AudioDeviceInfo audioDeviceInfo, StringBuilder otherInfo) {
        final StringBuilder jacksInfo = new StringBuilder(", jack_info = {");
        for (int i = 0; i < jacks.length; i++) {
            if (isJackSound(jacks[i])) {
                jacksInfo.append(String.format("JackInfo[%d]: ", i))
                        .append("isConnected = ").append(jacks[i].isConnected).append(", ")
                        .append("channelMapping = ").append(jacks[i].channelMapping).append(", ")
                        .append("color = ").append(jacks[i].color).append(", ")
                        .append("deviceStateInfo = ").append(jacks[i].deviceStateInfo)
                        .append("; ");

                // Each matching jack overwrites jackStatus, so with several matches the last one
                // in array order decides. With none, jackStatus keeps its default and otherInfo
                // ends in "jack_info = {}".
                audioDeviceInfo.jackStatus = jacks[i].isConnected == 1 ?
                        AudioDeviceInfo.JackStatus.ATTACHE :
                        AudioDeviceInfo.JackStatus.DETACHED;
            }
        }
        jacksInfo.append("}");

        audioDeviceInfo.otherInfo = otherInfo.append(jacksInfo).toString();
    }

    private static boolean isJackSound(AudioDeviceInfoLibrary.JackInfo jack) {
        // A jack counts only when all four fields match. For example, a record with
        // presenceDetectCapability 0 is skipped whatever its other values are.
        return jack.presenceDetectCapability == 1
                && jack.connectionType == 1
                && jack.genLocation == 0
                && jack.portConnection == 0;
    }

    /**
     * Copies the values field by field into a new object and stores that, all under the model lock,
     * so an object a reader already got is never changed.
     */
    private static void updateAudioDeviceInfoCache(AudioDeviceInfo deviceInfo) {
        synchronized (audioDeviceInfoModel) {
            AudioDeviceInfo audioDeviceInfo = new AudioDeviceInfo();
            audioDeviceInfo.supportDeviceInfo = deviceInfo.supportDeviceInfo;
            audioDeviceInfo.mute = deviceInfo.mute;
            audioDeviceInfo.volume = deviceInfo.volume;
            audioDeviceInfo.jackStatus = deviceInfo.jackStatus;
            audioDeviceInfo.otherInfo = deviceInfo.otherInfo;
            audioDeviceInfoModel.setObject(audioDeviceInfo);
        }
    }
}
