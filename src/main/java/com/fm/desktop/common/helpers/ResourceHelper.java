package com.fm.desktop.common.helpers;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.StringUtils;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Loads resources from the classpath when running from a jar, and from build output folders on
 * disk otherwise.
 */
public class ResourceHelper {

    private static final Character LEAD_SLASH = '/';

    public static final String ASSETS_ROOT = "app/assets/";

    public static final String IMAGES_ROOT = ASSETS_ROOT + "images/";

    public static final String IMAGE_CLOSE = "close_12x12.png";

    public static final String IMAGE_ERROR = "error_40x40.png";

    public static final String IMAGE_WARNING = "warning_40x40.png";

    public static final String IMAGE_INFO = "information_40x40.png";

    public static final String IMAGE_APP_ICO = "app_icon_40x40.png";

    public static final String IMAGE_PLAY = "play_b.png";

    public static final String IMAGE_PAUSE = "pause_b.png";

    public static final String IMAGE_ALERT_CLOSE = "ic_alert_close.png";

    public static final String IMAGE_ALERT_UPDATE = "ic_update_b.png";

    public static final String IMAGE_APP_ICO_BIG = "app_icon.png";

    public static final String IMAGE_BACKGROUND = "intro_background.jpg";

    private static final String DESKTOP_SUBPROJECTS_PART_NAME = "lib-desktop";

    private static final String PATH_TO_GRADLE_RESOURCES = "build/resources/main";

    private static final String PATH_TO_IDEA_RESOURCES = "out/production/resources";


    //Base parts of resources root (in develop mode)
    private final Model<List<String>> resourcesBasePartsModel = new Model<>(new ArrayList<>());

    private static final Model<ResourceHelper> resourcesHelperModel = new Model<>(null);

    public static ResourceHelper getInstance() {
        ResourceHelper result = null;
        // Lazy singleton created under the lock. Every call sets the same instance again.
        synchronized (resourcesHelperModel) {
            result = resourcesHelperModel.getObject();
            if (result == null) {
                result = new ResourceHelper();
            }
            resourcesHelperModel.setObject(result);
        }
        return result;
    }

    private ResourceHelper() {}

    /**
     * Get resource as InputStream.
     * @param pathToResource Path to resource.
     */
    public InputStream getResourceAsInputStream(String pathToResource) throws Throwable {
        InputStream result = null;
        if (isWorkInJarFiles() == true) {
            result = ResourceHelper.class.getClassLoader().getResourceAsStream(pathToResource);
        } else {
            //get resource on develop
            result = getResourceAsInputStreamWhenDevelop(pathToResource);
        }
        return result;
    }

    /**
     * Default method to return resource as inputStream
     * @param pathToResource Path to resource
     * @return InputStream to resource
     * @throws Throwable
     */
    protected InputStream getResourceAsInputStreamWhenDevelop(String pathToResource) throws Throwable {
        //for develop mode (with IDEA)
        //get resource as File
        URL url = getFileFromDiskOrResources(pathToResource);
        // getFileFromDiskOrResources returns null when the resource is found nowhere, and then
        // this line throws NullPointerException. The URI decodes escapes such as %20 in the path.
        File resourcesAsFile = new File(url.toURI());
        //get inputStream from resource as File
        return new FileInputStream(resourcesAsFile);
    }

    public Image getImageFromResource(Dimension size, String name) throws Throwable {
        String pathToResource = IMAGES_ROOT + name;
        Image image;
        try (InputStream inputStream = getResourceAsInputStream(pathToResource)) {
            //create icon!!!
            image = ImageIO.read(inputStream);
        }
        if (size != null) {
            image = image.getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH);
        }

        return image;
    }

    public javafx.scene.image.Image getImageFromResourceByName(String name) throws Throwable {
        String pathToResource = IMAGES_ROOT + name;
        try (InputStream inputStream = getResourceAsInputStream(pathToResource)) {
            return new javafx.scene.image.Image(inputStream);
        }
    }

    public javafx.scene.image.Image getImageFromResourceByPath(String pathsToImage) throws Throwable {

        try (InputStream inputStream = getResourceAsInputStream(pathsToImage)) {
            return new javafx.scene.image.Image(inputStream);
        }
    }

    /**
     * Function to detect execute app to jar files or to IDEA.
     * @return true if work in JAR files, false if work from IDEA.
     */
    public boolean isWorkInJarFiles() {
        // True only when the code source location ends in ".jar", ignoring case. Classes loaded
        // from a folder select the development lookup.
        return getClass().getProtectionDomain().getCodeSource().getLocation().toString().toLowerCase().endsWith(".jar");
    }

    private List<String> getResourcesPathsWhenDevelopMode() throws Throwable {
        List<String> result = null;

        synchronized (resourcesBasePartsModel) {
            result = resourcesBasePartsModel.getObject();
            // Built once and cached. An empty cached list is rebuilt on the next call.
            if (CollectionUtilsFm.isEmpty(result)) {
                String rootProjectDir = JavaSystemProps.getInstance().getCurrentDir();
                result = new ArrayList<>();

                //add current project resources root
                String gradleResourcesPath = new File(rootProjectDir, PATH_TO_GRADLE_RESOURCES).getCanonicalPath();
                // Search order, where the first existing file wins: this project's Gradle output,
                // its IDEA output, then Gradle output of sibling folders containing "lib-desktop",
                // then their IDEA output.
                result.add(gradleResourcesPath);
                String ideaResourcesPath = new File(rootProjectDir, PATH_TO_IDEA_RESOURCES).getCanonicalPath();
                result.add(ideaResourcesPath);

                //scan subprojects for resources
                File[] dirs = new File(rootProjectDir).getParentFile().listFiles();
                List<File> dirsOnlyList = new ArrayList<>();
                // listFiles returns null when the parent folder cannot be read, which makes this
                // loop throw NullPointerException.
                for (File dir : dirs) {
                    if (dir.isDirectory()) {
                        dirsOnlyList.add(dir);
                    }
                }

                //cat all folders, which contains needed segment (DESKTOP_SUBPROJECTS_PART_NAME) of GRADLE
                for (File dir : dirsOnlyList) {
                    // The match ignores case and includes this project's own folder when its name
                    // matches, so its paths can appear twice. That is harmless because the first
                    // existing file wins.
                    if (dir.getName().toLowerCase().contains(DESKTOP_SUBPROJECTS_PART_NAME)) {
                        String subprojectGradleResourcesPath = new File(dir.getCanonicalPath(), PATH_TO_GRADLE_RESOURCES).getCanonicalPath();
                        result.add(subprojectGradleResourcesPath);
                    }
                }

                //then scan subprojects for resources IDEA
                //cat all folders, which contains needed segment (DESKTOP_SUBPROJECTS_PART_NAME) of IDEA
                for (File dir : dirsOnlyList) {
                    if (dir.getName().toLowerCase().contains(DESKTOP_SUBPROJECTS_PART_NAME)) {
                        String subprojectIdeaResourcesPath = new File(dir.getCanonicalPath(), PATH_TO_IDEA_RESOURCES).getCanonicalPath();
                        result.add(subprojectIdeaResourcesPath);
                    }
                }
                //store resources root paths
                resourcesBasePartsModel.setObject(result);
            }
        }
        return result;
    }

    /**
     * Remove begin slash in resource path if need
     */
    protected String correctResourcePathIfNeed(String resourcesPathIn) {
        String result = resourcesPathIn;
        // Class loader resource names take no leading slash, so "/app/assets/x.png" becomes
        // "app/assets/x.png". Null or empty input is returned unchanged.
        if ((StringUtils.isEmpty(result) == false) && (LEAD_SLASH.equals(result.charAt(0)))) {
            result = result.substring(1, result.length());
        }
        return result;
    }

    /**
     * Return URL by resource path.
     * @param resourcePath Path to resource (relative path).
     * @return URL to resource.
     */
    public URL getFileFromDiskOrResources(String resourcePath) throws Throwable {
        URL urlResult = null;
        List<String> resourceBasePaths = getResourcesPathsWhenDevelopMode();
        File resourceAsFile = null;
        for (String startResPath: resourceBasePaths) {
            File fullResPath = new File(startResPath, resourcePath);
            boolean exists = fullResPath.exists();
            if (exists == true) {
                resourceAsFile = fullResPath;
                break;
            }
        }
        if (resourceAsFile == null) {
            //correct resourcePath if need
            String resourcesPathCorrected = correctResourcePathIfNeed(resourcePath);
            // Falls back to the classpath when no folder on disk holds the file. The result is
            // null if the classpath lacks it too.
            urlResult = getClass().getClassLoader().getResource(resourcesPathCorrected);
        } else {
            urlResult = resourceAsFile.toURI().toURL();
        }

        return urlResult;
    }

}
