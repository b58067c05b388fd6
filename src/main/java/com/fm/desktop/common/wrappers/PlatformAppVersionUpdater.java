/*
 * Prepares silent application updates on Windows for builds that are not a service. One path
 * downloads an update file into the update folder on a background task. A static in-progress flag
 * stops a second download from starting, and the runtime cache records UpdateAppFileInfo before
 * and after the download. The other path runs doSilentUpdate, then prepareUpdatesForWin, which
 * throttles on a shared static timestamp, then prepareUpdatesForWinCore. That last step writes or
 * clears three text files in the brand folder under ProgramData, and on a server command it starts
 * a Windows scheduled task through schtasks. Most steps refuse to run on the visual thread.
 */
package com.fm.desktop.common.wrappers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AutoUpdateGroup;
import com.fm.core.AutoUpdateSettings;
import com.fm.core.BuildConfigHelper;
import com.fm.core.ConfigSetting;
import com.fm.core.OneAutoUpdPeriod;
import com.fm.core.ServerCommand;
import com.fm.core.UpdateAppFileInfo;
import com.fm.core.UpdateResponse;
import com.fm.desktop.common.helpers.ArgsHelper;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;
import com.fm.lib.updater.AppUpdateProvider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * State shared across instances is kept in static fields, so every PlatformAppVersionUpdater sees
 * the same throttle timestamp and download flag.
 */
public class PlatformAppVersionUpdater implements AppVersionUpdater {
    private final static String TAG = PlatformAppVersionUpdater.class.getName();

    private final static String PATH_TO_INSTALLER_SHORT = "pathToInstaller.txt";
    private final static String ALLOWED_INTERVALS_SHORT = "allowed_intervals.txt";
    private final static String MSI_PRODUCT_VERSION_SHORT = "msiProductVersion.txt";

    /**
     * Time of the last scheduled-task launch. It starts at 0, so the first prepareUpdatesForWin
     * call always passes the throttle. Only startTaskToPlayerUpdateIfNeed sets it.
     */
    private final static AtomicLong doSilentUpdateLastTimeMs = new AtomicLong(0L);

    /**
     * 120000 ms is two minutes. After a launch, prepareUpdatesForWin does nothing until more than
     * this has passed, and that includes clearing files.
     */
    private final static long DO_SILENT_UPDATE_INTERVAL_MS = 120000L;

    /**
     * Read buffer of 500,000 + 12,000 = 512,000 bytes.
     */
    private final static int SIZE_500_KB = 500_000+12_000;

    /**
     * True while a background download runs. downloadUpdateAppFileFtNotify reads it to skip
     * starting another download.
     */
    private static final Model<Boolean> updateDownloadInProgressModel = new Model<>(false);

    public PlatformAppVersionUpdater(){
    }

    @Override
    public String getUpdateObjectIdent() {
        return PlatformProvider.getPlatformTools().getUpdateObjectIdent();
    }



    @Override
    public void doSilentUpdate(ConfigSetting configSettingNullSafe, ServerCommand serverCommandNullSafe) throws Throwable{
        boolean winOS = getOSValidator().isWindows();
        if(winOS){
            boolean service = getBuildConfigHelper().isService();
            if(!service){
                prepareUpdatesForWin(configSettingNullSafe, serverCommandNullSafe);
            }
        }
    }



    @Override
    public boolean hasRootRightsAsSafe(){
        boolean result = false;

        if(getOSValidator().isWindows()) {
            result = true;
        }

        return result;
    }



    @Override
    public void downloadUpdateAppFileFtNotify(UpdateResponse.VersionObject versionObject) {
        boolean enableToDownloadFtUpdate = !updateDownloadInProgressModel.getObject();
        if(enableToDownloadFtUpdate) {
            try {
                CountDownLatch countDownLatch = new CountDownLatch(1);

                AsyncRXTask asyncRXTask = new AsyncRXTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        try {
                            // The flag is set before the latch is released, so once the caller
                            // returns, a second call already sees the download as in progress.
                            updateDownloadInProgressModel.setObject(true);
                            countDownLatch.countDown();

                            downloadUpdFileFtNotifyProc(versionObject);

                        } catch (Throwable ex) {
                            getAppLogger().logError(TAG, "", ex);
                        } finally {
                            // Clears the flag even when the download fails, so a later call can
                            // try again.
                            updateDownloadInProgressModel.setObject(false);
                        }

                        return null;
                    }
                };
                asyncRXTask.executeLight();

                ThreadUtils.getInstance().awaitFtCicle(countDownLatch);
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
        }
    }



    /**
     * Turns the error stored by downloadUpdatingFile into a thrown exception, which the background
     * task then catches and logs.
     */
    protected void downloadUpdFileFtNotifyProc(UpdateResponse.VersionObject versionObject) throws Throwable {
        ThreadType.checkNoVisualThread();

        Model<Throwable> errorModel = new Model<>(null);
        downloadUpdatingFile(versionObject, errorModel);
        if (errorModel.getObject() != null) {
            throw errorModel.getObject();
        }
    }



    protected ObjectMapper getObjectMapper(){
        return Provider.getAppWrapper().getJacksonMapper();
    }

    protected static IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }

    protected JavaSystemProps getJavaSystemProps(){
        return JavaSystemProps.getInstance();
    }

    protected ConvertUtils getConvertUtils(){
        return ConvertUtils.getInstance();
    }

    protected FilesUtilsAll getFilesUtilsAll(){
        return FilesUtilsAll.getInstance();
    }

    protected BuildConfigHelper getBuildConfigHelper(){
        return BuildConfigHelper.getInstance();
    }

    protected OSValidator getOSValidator(){
        return OSValidator.getInstance();
    }

    protected RuntimeCache getRuntimeCache(){
        return RuntimeCache.getInstance();
    }



    protected ThreadUtils getThreadUtils(){
        return ThreadUtils.getInstance();
    }



    /**
     * Returns the downloaded file. On failure it returns null and puts the cause in
     * errorModelNullSafe instead of throwing. Even exceptions from the network or file I/O are
     * caught and stored there.
     */
    protected File downloadUpdatingFile(UpdateResponse.VersionObject versionObjectNullSafe
            , Model<Throwable> errorModelNullSafe
    ) throws Throwable {

        ThreadType.checkNoVisualThread();

        String updateUrl = versionObjectNullSafe.url;
        // validate
        if (StringUtils.isEmpty(updateUrl)) {
            errorModelNullSafe.setObject(new InvalidParameterException("update url is empty"));
            return null;
        }

        // create update directory
        File updateDir = Config.getUpdateAppFolder();
        updateDir.mkdirs();

        // create update file w/ name
        String[] parts = updateUrl.split("/");
        if (parts == null) {
            errorModelNullSafe.setObject(new InvalidParameterException
                    (String.format("invalid update url [%s], filename not present", updateUrl))
            );
            return null;
        }
        // Takes the text after the last '/', so a URL ending in ".../Setup.msi" gives "Setup.msi".
        String fileNameShort = parts[parts.length-1];

        // replace the brand name in the file name with "Player"
        fileNameShort = fileNameShort.replace(BuildConfigHelper.getInstance().getBrandName(), "Player");

        File updateFile = new File(updateDir, fileNameShort);

        // check if already downloaded
        if (updateFile.exists()) {

            return updateFile;
        }

        final long startMs = System.currentTimeMillis();

        // ----------- Downloading -----------
        try {

            // save info that the download is not finished yet
            UpdateAppFileInfo updateAppFileInfo = UpdateAppFileInfo.createForWin(versionObjectNullSafe
                    , updateFile, false
            );
            // Records the download as not yet finished (false) before any bytes arrive.
            getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("UpdateAppFileInfo", updateAppFileInfo, false);

            // download to a temporary file
            File downloadFile = new File(updateDir, "tmp_" + updateFile.getName());
            // delete existing download file if exists
            if (downloadFile.exists()) {
                // Removes a leftover from an earlier attempt that failed.
                downloadFile.delete();
            }


            URL url = new URL(updateUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            InputStream input = null;
            OutputStream output = null;
            try {
                // The data comes from url.openStream, which is a stream separate from the
                // connection opened above.
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(downloadFile, false);

                final int portionsPerCicleDef = 10;
                int portionsCount = 0;
                byte data[] = new byte[SIZE_500_KB];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    portionsCount++;

                    // pause after every few portions
                    if(portionsCount>=portionsPerCicleDef){
                        portionsCount = 0;
                        getThreadUtils().safeSleep(500L);
                    }
                }

            } finally {
                // Closes output and input even when a read or write throws.
                FilesUtilsAll.getInstance().safeCloseCloseable(new Closeable[]{output, input});
            }


            // rename download file
            if (updateFile.exists()) {
                // The old target is deleted first because File.renameTo may fail when the
                // destination already exists.
                updateFile.delete();
            }
            downloadFile.renameTo(updateFile);

            // small pause before finish downloading
            getThreadUtils().safeSleep(1000L);

            final long endMs = System.currentTimeMillis();
            final long diffMs = endMs - startMs;

            String.format("Downloaded file [%s] for: %s ms", updateFile.getAbsolutePath(), diffMs);

            // Only after the rename is the same info stored again, this time marked finished
            // (true).
            updateAppFileInfo = UpdateAppFileInfo.createForWin(versionObjectNullSafe, updateFile, true);
            getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("UpdateAppFileInfo", updateAppFileInfo, false);

        } catch (Throwable e) {
            // Any failure leaves the temporary file behind; the next attempt deletes it before
            // downloading again.
            errorModelNullSafe.setObject(e);
            return null;
        }

        // check if we have the file
        if (!updateFile.exists()) {
            errorModelNullSafe.setObject(new FileNotFoundException(
                    String.format("update file not found [%s]", updateFile)));
            return null;
        }

        return updateFile;
    }



    protected void prepareUpdatesForWin(ConfigSetting configSettingNullSafe, ServerCommand serverCommandNullSafe) throws Throwable {
        ThreadType.checkNoVisualThread();

        // Checks the Windows and non-service conditions again and throws if either fails, so
        // direct calls get the same guard as doSilentUpdate.
        AnyValueCheckers.throwIfFalse(getOSValidator().isWindows());
        AnyValueCheckers.throwIfTrue(getBuildConfigHelper().isService());

        long currTimeMs = System.currentTimeMillis();
        long diffMs = currTimeMs - doSilentUpdateLastTimeMs.get();
        // The difference is measured from the last launch, or from 0 before any launch, so early
        // calls always go through.
        if(diffMs > DO_SILENT_UPDATE_INTERVAL_MS){
            prepareUpdatesForWinCore(configSettingNullSafe, serverCommandNullSafe);
        }


    }

    protected void prepareUpdatesForWinCore(ConfigSetting configSettingNullSafe, ServerCommand serverCommandNullSafe) throws Throwable {
        ThreadType.checkNoVisualThread();

        AnyValueCheckers.throwIfFalse(getOSValidator().isWindows());
        AnyValueCheckers.throwIfTrue(getBuildConfigHelper().isService());

        PlatformProvider.getPlatformTools();

        File playerUpdaterFolderFull = null;

        {
                // Builds ProgramData/<brand name> and creates it if it is missing. Any error is
                // logged and leaves the folder null, which skips all the work below.
                Path brandFolderInProgramData = Paths.get(getJavaSystemProps().getProgramDataPathForWin());
                brandFolderInProgramData = brandFolderInProgramData.resolve(getBuildConfigHelper().getBrandName());
            try {

                boolean exists = brandFolderInProgramData.toFile().exists();
                if(!exists){
                    brandFolderInProgramData.toFile().mkdirs();
                }

                playerUpdaterFolderFull = brandFolderInProgramData.toFile();
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
        }

        if(playerUpdaterFolderFull != null){

            boolean needToPrepareFiles = false;

            AutoUpdateSettings autoUpdateSettings = configSettingNullSafe.getAutoUpdateSettings();
            AutoUpdateGroup autoUpdateGroupResult = autoUpdateSettings.getAutoUpdateGroupResult();

            boolean enableToUpdByOpts = autoUpdateGroupResult.isEnableAutoUpdate();
            boolean enableAutoUpdateByServerCmd = ServerCommand.isEnableAutoUpdateByServerCmd(serverCommandNullSafe);

            // Files are prepared only when auto-update is enabled, by the options or by a server
            // command, and a newer version is available to install.
            if(enableToUpdByOpts || enableAutoUpdateByServerCmd){
                boolean newAppAvailableToInstall = ConfigSetting.isNewAppVersionAvailableToInstall(getAppLogger(), configSettingNullSafe);
                if(newAppAvailableToInstall){
                    needToPrepareFiles = true;
                }
            }

            Path pathToMsiInstallerFull = playerUpdaterFolderFull.toPath().resolve(PATH_TO_INSTALLER_SHORT);
            Path allowedIntervalsFull = playerUpdaterFolderFull.toPath().resolve(ALLOWED_INTERVALS_SHORT);
            Path msiProductVersionFull = playerUpdaterFolderFull.toPath().resolve(MSI_PRODUCT_VERSION_SHORT);

            // The current contents are read first so that each file is rewritten only when its
            // text changes.
            String readedStrOfMsiFile = getFilesUtilsAll().getFileAsString(getAppLogger(), pathToMsiInstallerFull.toFile());
            String readedStrOfAllowedIntervalsFile = getFilesUtilsAll().getFileAsString(getAppLogger(), allowedIntervalsFull.toFile());
            String readedStrOfMsiProductVersionFile = getFilesUtilsAll().getFileAsString(getAppLogger(), msiProductVersionFull.toFile());

            if(needToPrepareFiles){
                UpdateAppFileInfo updateAppFileInfo = configSettingNullSafe.getUpdateAppFileInfo();


                StringBuilder sbInfo = new StringBuilder();

                {
                    String localMsiFileAsStr = updateAppFileInfo.getUpdateAppFileLocalFull();

                    // Each write returns a description block, and these are collected in sbInfo
                    // for the launch log.
                    sbInfo.append(this.writeDataToTargetFileIfNeed(readedStrOfMsiFile, localMsiFileAsStr, pathToMsiInstallerFull));
                }


                {
                    AutoUpdateGroup autoUpdateGroup = configSettingNullSafe.getAutoUpdateSettings().getAutoUpdateGroupResult();
                    // Intervals come from the configured auto-update periods unless a server
                    // command overrides them.
                    String localIntervalsText = OneAutoUpdPeriod.convertToStrForScheduledTask(autoUpdateGroup.getAutoUpdPeriods());

                    // a server command allows the update at any time of the day
                    if(enableAutoUpdateByServerCmd){
                        localIntervalsText = "0-86400";
                    }

                    sbInfo.append("\n\n");
                    sbInfo.append(this.writeDataToTargetFileIfNeed(readedStrOfAllowedIntervalsFile, localIntervalsText, allowedIntervalsFull));
                }

                {
                    // The version is wrapped in double quotes, so display version 1.2.3 is written
                    // as "1.2.3" with the quotes.
                    String msiOfProductVersionText = "\"" + updateAppFileInfo.getDisplayVersion() + "\"";

                    sbInfo.append("\n\n");
                    sbInfo.append(this.writeDataToTargetFileIfNeed(readedStrOfMsiProductVersionFile, msiOfProductVersionText, msiProductVersionFull));
                }




                // The task is launched only on a server command; when only the options enable the
                // update, the files are just left in place.
                this.startTaskToPlayerUpdateIfNeed(configSettingNullSafe, serverCommandNullSafe, enableAutoUpdateByServerCmd, sbInfo);
            } else {
                // When no update is due, files with content are overwritten with an empty string.
                // Files that are already empty, or that read as null, are left untouched.
                final String EMPTY_STR = "";

                clearTargetFileIfNeed(readedStrOfMsiFile, pathToMsiInstallerFull, EMPTY_STR);
                clearTargetFileIfNeed(readedStrOfAllowedIntervalsFile, allowedIntervalsFull, EMPTY_STR);
                clearTargetFileIfNeed(readedStrOfMsiProductVersionFile, msiProductVersionFull, EMPTY_STR);
            }

        }

    }

    protected void startTaskToPlayerUpdateIfNeed(ConfigSetting configSettingNullSafe, ServerCommand serverCommandNullSafe, boolean enableAutoUpdateByServerCmd, StringBuilder sbInfo) throws Throwable {
        if(enableAutoUpdateByServerCmd){
            getAppUpdateProvider();
            // Writes the server-command info, then stamps the launch time before exec, so the
            // throttle counts from the launch attempt even if exec throws.
            AppUpdateProvider.writeSomeInfoToSilentUpdateCmdAsSafe(configSettingNullSafe, serverCommandNullSafe);

            {
                doSilentUpdateLastTimeMs.set(System.currentTimeMillis());
            }

            {
                // run the scheduled task that installs the update
                String playerUpdaterTaskName = ArgsHelper.getInstance().getPlayerUpdaterTaskName();
                // The task name comes from ArgsHelper.
                String commandToExec= " schtasks.exe /Run /TN \"" + playerUpdaterTaskName + "\" ";

                String message = "Now will be exec the command: " + commandToExec
                    + "\nCommand's options: \n" + sbInfo.toString();

                // The command and the summary of the three files are logged before launching.
                getAppLogger().logError(TAG, message, null);
                // The process is started and not waited on, and its exit status is never checked.
                Runtime.getRuntime().exec(commandToExec);
            }

        }
    }

    protected AppUpdateProvider getAppUpdateProvider(){
        return AppUpdateProvider.getInstance();
    }

    protected DbApiWrite getDbApiWrite(){
        return getDbApi().getDbApiWrite();
    }

    protected DbApiRead getDbApiRead(){
        return getDbApi().getDbApiRead();
    }

    /**
     * Both accessors above derive from the DbApi held by the app wrapper.
     */
    protected DbApi getDbApi(){
        return Provider.getAppWrapper().getDbApi();
    }

    protected void clearTargetFileIfNeed(String readedStr, Path targetFileAsPathFull, String defaultValue) throws Throwable{
        ThreadType.checkNoVisualThread();

        // Nothing is written when the file read as null or empty.
        if(! StringUtils.isEmpty(readedStr)){
            getFilesUtilsAll().writeTxtFileAsSafe(getAppLogger(), targetFileAsPathFull.toString(), new StringBuilder(defaultValue));
        }
    }

    protected StringBuilder writeDataToTargetFileIfNeed(String readedStr, String newStr, Path targetFileAsPathFull) throws Throwable{
        ThreadType.checkNoVisualThread();

        StringBuilder sb = new StringBuilder("File: " + targetFileAsPathFull.toString());

        // Uses null-safe equality. For example, if the file already holds the same interval text,
        // nothing is written and the block reports "rewrite: false".
        boolean equals = ObjectUtils.nullSafeEquals(readedStr, newStr);
        if(! equals){
            getFilesUtilsAll().writeTxtFileAsSafe(getAppLogger(), targetFileAsPathFull.toString(), new StringBuilder(newStr));

            sb.append("\n").append("text: " + newStr);
            sb.append("\n").append("rewrite: true");
        } else {
            sb.append("\n").append("text: " + readedStr);
            sb.append("\n").append("rewrite: false");
        }

        return sb;
    }
}
