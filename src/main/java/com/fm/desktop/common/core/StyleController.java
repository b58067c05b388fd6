/*
 * Keeps a process-wide list of stylesheet URLs and a list of every scene built through
 * createNewScene, so all those scenes share the same styles. Scenes are created on the visual
 * thread; their stylesheets are replaced with the current list and the scenes are registered.
 * addNewStyleClass resolves a style name to a URL, records it once, and appends it to every
 * registered scene on the JavaFX thread. Each list is guarded by synchronizing on its Model
 * holder, and no method holds both locks at once.
 */
package com.fm.desktop.common.core;

import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.helpers.ResourceHelper;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Paint;

/**
 * Controlling of current styles for all JavaFX scenes.
 */
public class StyleController {

    private static final String TAG = StyleController.class.getName();
    private static final StyleController styleController = new StyleController();

    public static StyleController getInstance() {
        return styleController;
    }

    private Model<List<Scene>> sceneListModel = new Model<>(new ArrayList<Scene>());
    private Model<List<String>> stylesModel = new Model<>(new ArrayList<String>());

    /**
     * The constructor is private, so getInstance returns the only instance this class creates.
     */
    private StyleController() {

    }

    public Scene createNewScene(Parent parent) throws Throwable {
        ThreadType.checkVisualThread();
        Scene scene = new Scene(parent);
        scene = correctSceneStyles(scene);
        return scene;
    }

    public Scene createNewScene(Parent parent, Double width, Double height,
                                Paint sceneColor) throws Throwable {
        ThreadType.checkVisualThread();
        //a missing size becomes "-1", so JavaFX computes it itself
        width = correctWidthHeight(width);
        height = correctWidthHeight(height);
        Scene scene = new Scene(parent, width, height, sceneColor);
        scene = correctSceneStyles(scene);
        return scene;
    }

    public void addNewStyleClass(String newStyleClass) {
        try {
            if (!StringUtils.isEmpty(newStyleClass)) {
                // The URL form depends on whether resources come from jar files. toURI can throw
                // on a malformed URL, which the catch below logs.
                String fullStyleClassPath = "";
                URL url = ResourceHelper.getInstance().getFileFromDiskOrResources(newStyleClass);
                if (url == null) {
                    String message = String.format("Style [%s] is not found! Something wrong...", newStyleClass);
                    // A missing style is thrown and caught below, so callers see only a logged
                    // error.
                    throw new Exception(message);
                }
                boolean workInJarFiles = ResourceHelper.getInstance().isWorkInJarFiles();
                if (workInJarFiles) {
                    fullStyleClassPath = url.toExternalForm();
                } else {
                    fullStyleClassPath = url.toURI().toString();
                }
                // Only a path not seen before is pushed to the scenes, so repeating a call adds no
                // duplicate stylesheet entry.
                boolean successAddedToStylesList = addNewStyleIfApsent(fullStyleClassPath);
                addNewStyleToAllScenes(fullStyleClassPath, successAddedToStylesList);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected void addNewStyleToAllScenes(String fullStyleClassPath, boolean successAddedToStylesList) {
        if (successAddedToStylesList) {
            // Blocks until the JavaFX thread has updated every registered scene.
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                //the new style is simply added to all scenes, old styles stay
                synchronized (sceneListModel) {
                    List<Scene> scenes = sceneListModel.getObject();
                    for (Scene scene : scenes) {
                        scene.getStylesheets().add(fullStyleClassPath);
                    }
                    sceneListModel.setObject(scenes);
                }
            });
        }
    }

    protected JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    /**
     * Returns true only when the path was absent and has now been appended.
     */
    protected boolean addNewStyleIfApsent(String fullStyleClassPath) {
        boolean successAdded = false;
        synchronized (stylesModel) {
            List<String> styles = stylesModel.getObject();
            boolean contains = styles.contains(fullStyleClassPath);
            if (!contains) {
                styles.add(fullStyleClassPath);
                stylesModel.setObject(styles);
                successAdded = true;
            }
        }
        return successAdded;
    }

    protected Scene correctSceneStyles(Scene scene) {
        if (scene != null) {
            // Stylesheets the scene already had are dropped, so it ends up with exactly the shared
            // list.
            scene.getStylesheets().clear();
            synchronized (stylesModel) {
                scene.getStylesheets().addAll(stylesModel.getObject());
            }
            synchronized (sceneListModel) {
                // There is no duplicate check: registering the same scene twice stores it twice,
                // and deleteSceneFromList then removes both entries.
                sceneListModel.getObject().add(scene);
            }
        }
        return scene;
    }

    protected double correctWidthHeight(Double widthHeight) {
        if (widthHeight == null) {
            // -1 lets JavaFX size the scene from its content.
            widthHeight = -1d;
        }
        return widthHeight;
    }

    public void deleteSceneFromList(Scene sceneToDel) {
        if (sceneToDel != null) {
            synchronized (sceneListModel) {
                Iterator<Scene> iterator = sceneListModel.getObject().iterator();
                // The loop keeps going after a match, so every matching entry is removed, not just
                // the first.
                while (iterator.hasNext()) {
                    Scene scene = iterator.next();
                    if (ObjectUtils.nullSafeEquals(scene, sceneToDel)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

}
