/*
 * Runs file-system changes as root by building sudo command lists and handing them, together with
 * the password, to LinuxCommandHelper; sudo -S reads that password from standard input. Each
 * method reports whether the command succeeded, and folder creation first removes whatever is
 * already at the path.
 */
package com.fm.desktop.common.core.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.LinuxCommandHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Линуксовые утилиты по работе с файловой системой
 */
public class LinuxFSUtils {
    private static final String TAG = LinuxFSUtils.class.getName();
    private static LinuxFSUtils linuxFSUtils = null;

    public static LinuxFSUtils getInstance() {
        if(linuxFSUtils == null) {
            linuxFSUtils = new LinuxFSUtils();
        }
        return linuxFSUtils;
    }

    /**
     * The earlier removal's result is ignored, so any existing content at fullFolderName is
     * deleted before mkdir -p rebuilds the path and its missing parents.
     */
    public boolean createAnyFolderPathAsSudo(IAppLogger appLogger, final String fullFolderName, final String sudoPassword) {
        removeAnyPathWithContentAsSudo(appLogger, fullFolderName, sudoPassword);
        List<String> commands = new ArrayList<>();
        commands.add("sudo");
        commands.add("-S");
        commands.add("mkdir");
        commands.add("-p");
        commands.add(fullFolderName);
        return LinuxCommandHelper.executeLinuxCommandAsSafe(appLogger, commands, sudoPassword).isSuccessOfCmdExec();
    }

    /**
     * rm -f -R deletes the whole tree with no prompt and does not fail when the path is absent.
     */
    public boolean removeAnyPathWithContentAsSudo(IAppLogger appLogger, final String fullPathTodelete, final String sudoPassword) {
        List<String> commands = new ArrayList<>();
        commands.add("sudo");
        commands.add("-S");
        commands.add("rm");
        commands.add("-f");
        commands.add("-R");
        commands.add(fullPathTodelete);
        return LinuxCommandHelper.executeLinuxCommandAsSafe(appLogger, commands, sudoPassword).isSuccessOfCmdExec();
    }

    /**
     * rights goes to chmod as decimal digits. Pass 755 to get "755"; a Java literal 0755 equals
     * 493 and would become "493".
     */
    public boolean setRightsForAnyFile(IAppLogger appLogger, final String fullFilePath, final int rights, final String sudoPassword) {
        List<String> commands = new ArrayList<>();
        commands.add("sudo");
        commands.add("-S");
        commands.add("chmod");
        commands.add("-R");
        commands.add(String.valueOf(rights));
        commands.add(fullFilePath);
        return LinuxCommandHelper.executeLinuxCommandAsSafe(appLogger, commands, sudoPassword).isSuccessOfCmdExec();
    }
}
