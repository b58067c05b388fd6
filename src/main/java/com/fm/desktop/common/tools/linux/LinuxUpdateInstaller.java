/*
 * Installs downloaded update files on Linux by launching them under sudo inside a terminal
 * emulator. installUpdate is used only when the build config enables user-handled updates: it asks
 * for the admin password in a dialog, then installCoreAsSafe sets mode 777 on the file, starts the
 * terminal command, and hands the password over both through an environment variable and through
 * stdin. silentInstallUpdate either logs "not supported" and returns false, or runs the same
 * launch with an empty password, depending on the silent-update flag. Both entry points require a
 * non-visual thread. A true result means the process was started, not that the installation
 * finished.
 */
package com.fm.desktop.common.tools.linux;

import com.fm.core.BuildConfigHelper;
import com.fm.desktop.common.core.interfaces.UpdateInstaller;
import com.fm.desktop.common.core.utils.LinuxFSUtils;
import com.fm.desktop.common.helpers.MessageHelper;
import com.fm.desktop.common.providers.DesktopProvider;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;

import io.reactivex.annotations.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinuxUpdateInstaller implements UpdateInstaller {
    private static final String TAG = LinuxUpdateInstaller.class.getName();

    /**
     * Used only by createAutoInstallFile, which empties and recreates this folder.
     */
    private static final String TMP_FM_INSTALL_FOLDER = "/tmp/fm_install_folder";
    /**
     * Receives the stdout of the sudo-run file through the redirect in createCommandsToUpdate, and
     * it is overwritten on each run.
     */
    private static final String TMP_FM_INSTALL_LOG_FILE = "/tmp/fm_install_log.txt";
    private static final String AUTO_INSTALL_SH = "autoInstall.sh";
    private static final long PROCESS_TIME_WAITING = 5000;
    /**
     * The same name is put into the child environment and read back by printenv inside the bash
     * string, so this constant alone ties the two together.
     */
    private static final String ADMIN_PASS_ENV = "FM_ADMIN_PASS";

    @Override
    public boolean installUpdate(@NonNull File fileToInstall) throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean success = false;
        boolean enableUserHandleUpdate = BuildConfigHelper.getInstance().isEnableUserHandleUpdate();
        String message = String.format("enableUserHandleUpdate = %s", enableUserHandleUpdate);
        Provider.getAppLogger().logError(TAG,  message, null);
        // When the flag is false the method returns false without showing any dialog.
        if (enableUserHandleUpdate){
            String adminPass = MessageHelper.getAdminPasswordByDialog(DesktopProvider.getMainWrapper().getIMainStage());
            // A null password skips installation, and false is returned.
            if (adminPass!=null){
                success = installCoreAsSafe(fileToInstall,adminPass);
            }
        }
        return success;
    }

    @Override
    public boolean silentInstallUpdate(@NonNull File file) throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean result = false;
        boolean enableSilentUpdate = BuildConfigHelper.getInstance().isEnableSilentUpdate();
        String message = String.format("enableSilentUpdate = %s", enableSilentUpdate);
        Provider.getAppLogger().logError(TAG,  message, null);
        // A false flag logs and returns false; a true flag runs the launch with an empty password.
        if (!enableSilentUpdate){
            result = silentInstallUpdateIfDisabled(file);
        } else {
            result = silentInstallUpdateIfEnabled(file);
        }
        return result;
    }

    //================ base method
    protected List<String> createCommandsToUpdate(File fileToInstall, String adminPass){
        // Layout is terminal, "-e", then one bash -c string. The password is not in it: sudo reads
        // it from the ADMIN_PASS_ENV variable that startWithAdminPass sets, so no process list
        // shows it.
        List<String> commands = new ArrayList<>();
        commands.add("x-terminal-emulator");
        commands.add("-e");
        // Two layers of quoting: shellQuote protects the path for the inner bash, and
        // escapeForDoubleQuotes lets it survive the outer double quotes. For example, /tmp/it's.sh
        // becomes '/tmp/it'\''s.sh' and then '/tmp/it'\\''s.sh', which bash reduces back to the
        // single-quoted form.
        String quotedPath = escapeForDoubleQuotes(shellQuote(fileToInstall.getAbsolutePath()));
        // sudo -S reads the password from stdin, here piped from printenv. The "> log" redirect is
        // done by the inner bash as the calling user, and it truncates the log each time.
        commands.add(
            "/bin/bash -c \" printenv " + ADMIN_PASS_ENV + " | sudo -S " + quotedPath + " > " + TMP_FM_INSTALL_LOG_FILE + "\""
        );
        String commandsAsStr = "commands to call updating terminal:\n" + StringUtils.join(commands, " ", false);
        getAppLogger().logError(TAG, commandsAsStr, null);
        return commands;
    }

    protected static IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }

    private static Process startWithAdminPass(List<String> commands, String adminPass) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(commands);
        // The child inherits a copy of this JVM's environment plus this one variable; the JVM's
        // own environment is left untouched.
        builder.environment().put(ADMIN_PASS_ENV, adminPass);
        return builder.start();
    }

    private static String shellQuote(String value){
        // Each embedded single quote is closed, escaped and reopened: a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static String escapeForDoubleQuotes(String value){
        // Backslashes are doubled first so that the backslashes added for ", $ and ` are not
        // doubled again.
        return value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("$", "\\$")
            .replace("`", "\\`");
    }

    //=============== alternatives ===========

    protected boolean silentInstallUpdateIfEnabled(@NonNull File fileToInstall) throws Throwable {
        boolean success = false;
        try{
            ThreadType.checkNoVisualThread();
            String adminPass = "";
            // Mode 777 is set using an empty password in the silent path.
            getLinuxFSUtils().setRightsForAnyFile(
                getAppLogger(),
                fileToInstall.getAbsolutePath(),
                777,
                ""
            );
            List<String> commands = createCommandsToUpdate(
                fileToInstall,
                adminPass
            );
            // The returned process is neither kept nor awaited; after a 1.5 s pause success
            // becomes true whatever the install does.
            startWithAdminPass(commands, adminPass);
            ThreadUtils.getInstance().safeSleep(1500);
            success = true;
        }
        catch(Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
        return success;
    }

    protected void addInstallLogsFromFileToFmLogs(List<String> commands, String logFile) throws Throwable{
        if (new File(logFile).exists()){
            // Reads the whole log as UTF-8, then logs the command followed by the log lines joined
            // by newlines; a missing file is only logged.
            List<String> readedLogs = Files.readAllLines(
                Paths.get(
                    logFile
                ),
                FilesUtilsAll.CHARSET_UTF8
            );
            readedLogs = ConvertUtils.getInstance().convertNullToEmptyCollection(readedLogs);
            String message = String.format("command to silent update: \n%s", StringUtils.join(commands, " ", false));
            getAppLogger().logError(TAG, message, null);

            message = String.format("log lines count = %s, \n install logs BEGIN: ", readedLogs.size());
            getAppLogger().logError(TAG, message, null);
            StringBuilder sb = new StringBuilder();
            for (final String oneLine: readedLogs){
                // The newline goes only between lines, so the joined text has no leading newline.
                if (sb.length()>0){
                    sb.append("\n");
                }
                sb.append(oneLine);
            }
            sb.append("install logs END");
            getAppLogger().logError(TAG, sb.toString(), null);
        } else {
            String message = String.format("The file %s is NOT exists !", logFile);
            getAppLogger().logError(TAG, message, null);
        }
    }

    protected boolean silentInstallUpdateIfDisabled(@NonNull File file) throws Throwable{
        // Always logs and returns false, without starting any process.
        ThreadType.checkNoVisualThread();
        String message = "LinuxPlatformTools: silentInstallUpdate is NOT SUPPORTED!!!";
        getAppLogger().logError(TAG, message, null);
        return false;
    }

    /**
     * Runs the update file via sudo in a terminal emulator and writes the admin password to the process input.
     *
     * @param fileToInstall
     * @param adminPass
     * @return true if the process was started
     */
    protected boolean installCoreAsSafe(File fileToInstall, String adminPass){
        boolean success = false;
        try{
            ThreadType.checkNoVisualThread();
            getLinuxFSUtils().setRightsForAnyFile(
                getAppLogger(),
                fileToInstall.getAbsolutePath(),
                777,
                adminPass
            );
            List<String> commands = createCommandsToUpdate(
                fileToInstall,
                adminPass
            );
            Process process = startWithAdminPass(commands, adminPass);
            // The 2 s pause gives the terminal time to start before the password is written.
            ThreadUtils.getInstance().safeSleep(2000);
            // Closing the writer also closes the process's stdin, so the child sees end of input
            // after the one password line.
            try (PrintWriter printWriter = new PrintWriter(process.getOutputStream())) {
                printWriter.println(adminPass);
            }
            // Set as soon as the password is written; the process exit code is never checked.
            success = true;
        }
        catch(Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
        return success;
    }

    /**
     * Creates the auto install shell script in the temporary install folder.
     * @param fileToInstall
     * @param adminPass
     * @return full path of the created script
     */
    protected String createAutoInstallFile(File fileToInstall, String adminPass) throws Throwable {
        ThreadType.checkNoVisualThread();
        // The order matters: permissions are opened on any folder left from an earlier run, the
        // folder is removed and recreated, and it is opened to 777 again before the script is
        // written into it.
        getLinuxFSUtils().setRightsForAnyFile(
            getAppLogger(),
            TMP_FM_INSTALL_FOLDER,
            777,
            adminPass
        );
        getLinuxFSUtils().removeAnyPathWithContentAsSudo(
            getAppLogger(),
            TMP_FM_INSTALL_FOLDER,
            adminPass
        );
        getLinuxFSUtils().createAnyFolderPathAsSudo(
            getAppLogger(),
            TMP_FM_INSTALL_FOLDER,
            adminPass
        );
        getLinuxFSUtils().setRightsForAnyFile(
            getAppLogger(),
            TMP_FM_INSTALL_FOLDER,
            777,
            adminPass
        );
        String fullAutoInstallFileName = TMP_FM_INSTALL_FOLDER + File.separator + AUTO_INSTALL_SH;
        String autoInstallText = createTextForAutoInstallSh(fileToInstall);
        // CREATE alone does not truncate an existing file; the script comes out fresh only because
        // the folder was removed just before.
        Files.write(
            Paths.get(fullAutoInstallFileName),
            Arrays.asList(autoInstallText),
            StandardOpenOption.CREATE
        );
        // Mode 777 makes the new script executable for the later sudo run.
        getLinuxFSUtils().setRightsForAnyFile(
            getAppLogger(),
            fullAutoInstallFileName,
            777,
            adminPass
        );

        return fullAutoInstallFileName;
    }

    protected String createTextForAutoInstallSh(File fileToInstall){
        // Script lines: shebang, a progress echo, a 5 s sleep, then "sudo apt install -y" on the
        // quoted path; getPath keeps a relative File relative to the script's working directory.
        StringBuilder sb = new StringBuilder("");
        sb.append("#!/bin/bash");
        sb.append("\n").append("echo \"preparing to install updates...\"");
        sb.append("\n").append("sleep 5");
        sb.append("\n").append("sudo apt install -y ");
        // Single-quoted so that spaces or quotes in the path stay one argument to apt.
        sb.append(shellQuote(fileToInstall.getPath()));
        return sb.toString();
    }

    //============= utils methods ============

    protected LinuxFSUtils getLinuxFSUtils(){
        // Protected and non-static, so a subclass can return a different LinuxFSUtils for every
        // file operation above.
        return LinuxFSUtils.getInstance();
    }



}
