/*
 * On first setup, copies an externalConfig.json found in the install directory into the
 * application folder, provided that folder has none yet. The install directory is derived from the
 * location of the code source that holds this class. Every I/O failure is swallowed, so
 * prepareInstalledConfig never throws and leaves the folder unchanged.
 */
package com.fm.desktop.common.helpers;

import com.fm.desktop.common.tools.PlatformProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConfigHelper {

    private static final String EXTERNAL_CONFIG_JSON = "externalConfig.json";

    public static void prepareInstalledConfig() {
        if (configNotExists()) {
            try {
                File playerFolderPath = new File(getSystemStorageDir());

                List<Path> playerFolderConfigPaths;
                try (Stream<Path> listing = Files.list(playerFolderPath.toPath())) {
                    // Only the top level of the directory is listed. If several matches exist, the
                    // first in listing order is copied.
                    playerFolderConfigPaths = listing.filter(ConfigHelper::isConfigFile).collect(Collectors.toList());
                }

                if (!playerFolderConfigPaths.isEmpty()) {
                    moveInstalledConfig(playerFolderConfigPaths.get(0).toString());
                }

            } catch (Exception ignored) {
            }
        }
    }

    private static boolean isConfigFile(Path path) {
        // Path.endsWith compares whole name elements, so "myexternalConfig.json" does not match.
        return !Files.isDirectory(path) && path.endsWith(EXTERNAL_CONFIG_JSON);
    }

    private static void moveInstalledConfig(String srcPaths) {
        File appFolder = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder();
        Path appFolderConfigPaths = appFolder.toPath().resolve(Paths.get(EXTERNAL_CONFIG_JSON));

        try {
            Path installedConfigPaths = Paths.get(srcPaths);
            // Without copy options, an existing target makes Files.copy fail, and that failure is
            // ignored.
            Files.copy(installedConfigPaths, appFolderConfigPaths);
        } catch (IOException ignored) {
        }
    }

    private static boolean configNotExists() {
        File appFolder = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder();

        try (Stream<Path> listing = Files.list(appFolder.toPath())) {
            List<Path> appFolderConfigPaths = listing
                    .filter(ConfigHelper::isConfigFile)
                    .collect(Collectors.toList());
            return appFolderConfigPaths.isEmpty();
        } catch (Exception e) {
            // An unreadable or missing folder counts as already having a config, so nothing is
            // copied.
            return false;
        }
    }

    public static String getSystemStorageDir() {
        // The location is a URL whose path is decoded. "/opt/my%20app/lib/app.jar" becomes
        // "/opt/my app/lib", and its parent "/opt/my app" is returned.
        String jarPath = URI.create(ConfigHelper.class.getProtectionDomain()
                .getCodeSource()
                .getLocation().toString()).getPath();
        jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"));

        File appDir = new File(jarPath).getAbsoluteFile();
        // getParent returns null when the directory has no parent.
        return appDir.getParent();
    }

}
