/*
 * Linux implementation of the platform tools. It supplies the java executable path, restores or
 * minimizes a stage, accepts tray messages and discards them, lazily creates one
 * LinuxUpdateInstaller, and opens URLs through xdg-open. init() prepares native VLC: it adds the
 * LIBVLC folder to JNA's search path for one audio player type, then checkInitVLC unpacks a
 * bundled 32- or 64-bit libvlc zip into that folder if it is absent, and initVLC sets
 * VLC_PLUGIN_PATH. init needs PlatformProvider's wrapper already initialized, because the
 * application folder is read from it. readMachineKeyFromFSAsSafe separately copies a machine key
 * from a post-install JSON file into private preferences.
 */
package com.fm.desktop.common.tools.linux;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.AudioPlayerTypeInLinux;
import com.fm.desktop.common.core.ConfigForLinuxAfterIntall;
import com.fm.desktop.common.core.interfaces.IStage;
import com.fm.desktop.common.core.interfaces.PlatformTools;
import com.fm.desktop.common.core.interfaces.TrayMessages;
import com.fm.desktop.common.core.interfaces.UpdateInstaller;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.platform.interfaces.SystemMessages;
import com.sun.jna.NativeLibrary;

import io.reactivex.annotations.NonNull;

import java.awt.PopupMenu;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import uk.co.caprica.vlcj.binding.lib.LibC;
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil;

public class LinuxPlatformTools implements PlatformTools {
    private static final String TAG = LinuxPlatformTools.class.getSimpleName();

    private static final String LINUX_FOLDER_IN_ASSETS = "linux";
    /**
     * Fixed absolute path of the JSON file that readMachineKeyFromFSAsSafe looks for.
     */
    private static final String PLAYER_CONFIG_AFTER_INSTALL = "/tmp/avfmplayer/config.json";
    private static final String LIBVLC_ZIP_FILENAME_LINUX_x64 = "vlclibs_x64_ubuntu-24.04.1_LTS.zip";
    private static final String LIBVLC_ZIP_FILENAME_LINUX_x32 = "vlclibs_x32_ubuntu-24.04.1_LTS.zip";
    /**
     * Asset path such as "linux/vlclibs_x64_...zip"; the bare file name is what checkInitVLC then
     * looks for inside the temp folder after copying.
     */
    private static final String LIBVLC_ZIP_FILENAME_IN_ASSETS_x64 = LINUX_FOLDER_IN_ASSETS + "/" + LIBVLC_ZIP_FILENAME_LINUX_x64;
    private static final String LIBVLC_ZIP_FILENAME_IN_ASSETS_x32 = LINUX_FOLDER_IN_ASSETS + "/" + LIBVLC_ZIP_FILENAME_LINUX_x32;

    private static final String LIB_VLC_CORE_SO_ANY_NUM = "libvlccore.so.9.0.1";
    private static final String LIB_VLC_SO_ANY_NUM = "libvlc.so.5.6.1";

    /**
     * Both created on first use by their getters and reused afterwards.
     */
    private TrayMessages trayMessages = null;
    private LinuxUpdateInstaller updateInstaller = null;
    private final String consoleSplitter = "";

    private static final String JAVA_HOME = "java.home";
    private static final String BIN_JAVA = "/bin/java";


    @Override
    public String getConsoleSplitter() {
        return consoleSplitter;
    }

    @Override
    public String getJavaPath() {
        // For example, a java.home of "/usr/lib/jvm/jre" gives "/usr/lib/jvm/jre/bin/java".
        String jreDirectory = System.getProperty(JAVA_HOME);
        return jreDirectory + BIN_JAVA;
    }

    @Override
    public void showForm(IStage stage) throws Throwable{
        // The visual-thread check runs before the stage is touched; a null stage then makes the
        // call a no-op.
        ThreadType.checkVisualThread();
        if (stage!=null){
            // De-iconifying comes first so a minimized window is restored before it is maximized
            // and brought to front.
            stage.setIconified(false);
            stage.setMaximized(true);
            stage.toFront();
        }
    }

    @Override
    public void hideForm(IStage stage) throws Throwable{
        ThreadType.checkVisualThread();
        if (stage!=null){
            stage.setIconified(true);
        }
    }

    @Override
    public TrayMessages getTrayMessages() {
        if (trayMessages==null){
            // Empty body, so every tray message is dropped on Linux.
            trayMessages = new TrayMessages(){
                @Override
                public void showPlatformTrayMessage(String description, SystemMessages.MessageType type, long displayTimeInMilliSec) {

                }
            };
        }
        return trayMessages;
    }

    @Override
    public UpdateInstaller getUpdateInstaller() {
        if (updateInstaller==null){
            updateInstaller = new LinuxUpdateInstaller();
        }
        return updateInstaller;
    }

    @Override
    public String getUpdateObjectIdent() {
        return BuildConfigHelper.getInstance().getUpdateObjectIdent();
    }

    @Override
    public PopupMenu addPropertiesPopupMenu(@NonNull PopupMenu menu) {
        // Returned unchanged; no Linux-specific entries are added.
        return menu;
    }

    @Override
    public void init() {
        // Only the VLC fadeless player type gets this early search path entry, but checkInitVLC
        // below runs for every type.
        AudioPlayerTypeInLinux audioPlayerTypeInLinux = getBuildConfigHelper().getAudioPlayerTypeInLinux();
        //addSearchPath during app init
        if (audioPlayerTypeInLinux==AudioPlayerTypeInLinux.VLC_FADELESS_AUDIO_PLAYER){
            try{
                NativeLibrary.addSearchPath(
                    RuntimeUtil.getLibVlcLibraryName(),
                    getFullPathToLibVlc().toString()
                );
            } catch(Throwable ex){
                // A failure here is only logged, and init still continues to checkInitVLC.
                Provider.getAppLogger().logError(TAG, "", ex);
            }
        }
        checkInitVLC();
    }

    @Override
    public Path getFullPathToLibVlc() {
        // Needs PlatformProvider.initPlatformWrapper to have run; otherwise getPlatformWrapper
        // returns null here.
        File appFolder = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder();
        File libvlcRoot = new File(appFolder, "LIBVLC");
        return libvlcRoot.toPath();
    }

    @Override
    public void proxyAutoConfig() {
        //nothing to do
    }

    @Override
    public void openUrl(String url) {
        Runtime runtime = Runtime.getRuntime();
        try {
            // exec(String) splits the command on whitespace, so the URL becomes the argument or
            // arguments after xdg-open; the started process is not awaited.
            runtime.exec("xdg-open " + url);
        } catch (IOException e) {
            getAppLogger().logError(TAG, String.format("openUrl(%s) caused error", url), e);
        }
    }

    //==============base methods ============
    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    //=====================================

    /**
     * Unpacks the bundled LIBVLC archive into the application folder if it is missing,
     * then initializes VLC from that folder.
     */
    private void checkInitVLC() {
        // Gates the finally block: VLC is initialized only when the folder already existed or the
        // unzip completed, and every failure path leaves this false.
        boolean ok = false;
        File appFolder = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder();
        File libvlcRoot = new File(
            appFolder,
            "LIBVLC"
        );
        try {
            // An existing LIBVLC folder is used as is with no check of its contents; the return
            // still runs the finally block, which calls initVLC.
            if (libvlcRoot.exists())   {
                ok = true;
                return;
            }
            String libvlcZipFilenameInAssets = LIBVLC_ZIP_FILENAME_IN_ASSETS_x64;
            String libvlcZipFilenameLinux = LIBVLC_ZIP_FILENAME_LINUX_x64;
            // Starts from the 64-bit names and switches both to the 32-bit names for a 32-bit JVM.
            boolean jvmX32 = getJavaSystemProps().isJvmX32();
            if (jvmX32)   {
                libvlcZipFilenameInAssets = LIBVLC_ZIP_FILENAME_IN_ASSETS_x32;
                libvlcZipFilenameLinux = LIBVLC_ZIP_FILENAME_LINUX_x32;
            }
            // The zip is copied out of assets into the temp folder, where the next line expects it
            // under its bare file name.
            Provider.getPlatformWrapper().getFileStorage().copyFilesFromAssets(
                getAppLogger(),
                libvlcZipFilenameInAssets,
                Config.getTempFolder()
            );
            File libvlcZipFile = new File(Config.getTempFolder(), libvlcZipFilenameLinux);
            try {
                FilesUtilsAll.getInstance().unzipFile(libvlcZipFile, libvlcRoot);
                ok = true;
            } catch (Throwable e) {
                getAppLogger().logError(TAG, "checkInitVLC() - unpack LIBVLC archive files failed", e);
                // Rethrown so the outer catch logs it a second time with its own message; ok stays
                // false, so initVLC is skipped.
                throw e;
            }
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "checkInitVLC() - error while updating LIBVLC folder: ", e);
        } finally {
            if (ok)   {
                // Any RuntimeException thrown by initVLC here is not caught and propagates out of
                // checkInitVLC and init.
                initVLC(libvlcRoot.getAbsolutePath());
            }
        }

    }

    private static void initVlcWorked() {
    }

    private static void initVlcLocal(File vlcDirectory) {
        String currentDir = vlcDirectory.getAbsolutePath();
        // Access on the folder is adjusted and waited for before the environment variable and
        // search path are set.
        FilesUtilsAll.getInstance().setAccessForFileForMacUsingProcessBuilderWithWaiting(
            Provider.getAppLogger(),
            currentDir
        );

        // The overwrite flag 1 replaces any existing VLC_PLUGIN_PATH in the native process
        // environment, so libvlc looks for plugins under <LIBVLC>/vlc/plugins.
        LibC.INSTANCE.setenv("VLC_PLUGIN_PATH", currentDir + "/vlc/plugins", 1);
        // Registers the folder so that JNA can load libvlc by its runtime library name from it.
        NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), currentDir);
    }

    private static void initVLC(String vlcPath) {
        File vlcDirectory = new File(vlcPath);
        getFilesUtilsAll().setAccessForFileForMacUsingProcessBuilderWithWaiting(
            Provider.getAppLogger(),
            vlcDirectory.getAbsolutePath()
        );
        // A missing directory falls through to a logged RuntimeException carrying the given path.
        if (vlcDirectory.exists()) {
            initVlcLocal(vlcDirectory);
            return;
        }

        RuntimeException e = new RuntimeException(String.format("initVLC(): wrong path to libVlc: %s", vlcPath));
        getAppLogger().logError(TAG, "", e);
        throw e;
    }

    //============== helper getters ==============
    protected static FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    protected static BuildConfigHelper getBuildConfigHelper() {
        return BuildConfigHelper.getInstance();
    }

    protected static JavaSystemProps getJavaSystemProps() {
        return JavaSystemProps.getInstance();
    }

    protected static OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    //=========== utils =========

    public static void readMachineKeyFromFSAsSafe() {
        try   {
            // Gated by the Mac-or-Unix check, not by a Linux-only test.
            boolean linux = getOSValidator().isMacOrUnixAndNotAndroid();
            if (linux)   {
                File configAfterInstallAsFile = new File(PLAYER_CONFIG_AFTER_INSTALL);
                boolean exists = configAfterInstallAsFile.exists();
                if (exists)   {
                    // Jackson parses the file; malformed JSON throws and ends up in the outer
                    // catch, which logs it.
                    ConfigForLinuxAfterIntall configForLinuxAfterIntall = Provider.getAppWrapper().getJacksonMapper().readValue(
                        configAfterInstallAsFile,
                        ConfigForLinuxAfterIntall.class
                    );
                    if (configForLinuxAfterIntall != null)   {
                        String machineKey = configForLinuxAfterIntall.machineKey;
                        // Only a non-empty key is stored, under "uid_key"; apply() follows put so
                        // that the change is committed.
                        if (!StringUtils.isEmpty(machineKey))   {
                            String message = String.format("readMachineKeyFromFSAsSafe: machine_key was found at the file [%s].",
                                configAfterInstallAsFile.getAbsolutePath()
                            );
                            getAppLogger().logError(TAG, message, null);
                            Provider.getAppWrapper().getPrivatePreferences().put("uid_key", machineKey);
                            Provider.getAppWrapper().getPrivatePreferences().apply();
                        }
                    } else  {
                        String message = String.format("The file [%s] is exists, but json format is not parsed!", configAfterInstallAsFile.getAbsolutePath());
                        System.out.println(message);
                    }

                } else {
                    String message = String.format("the file [%s] is not exists!", configAfterInstallAsFile.getAbsolutePath());
                    System.out.println(message);
                }
            }
        } catch(Throwable e){
            getAppLogger().logError(TAG, "readMachineKeyFromFSAsSafe(): ", e);
        }
    }

}
