/*
 * Root StackPane that holds a first pane with dialog nodes stacked over it. Each change to the
 * child list is posted to the main thread and waits there: setFirstChildPane replaces all
 * children, showDialogPanel adds a node on top and removeAnyChild takes it out again.
 * getActiveFirstPane reads the bottom child.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ThreadUtils;

import java.util.Iterator;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public class RootStackPane extends StackPane {

    private static final String TAG = RootStackPane.class.getName();

    public static RootStackPane createInstance() throws Throwable{
        ThreadType.checkNoVisualThread();

        RootStackPane rootStackPane = new RootStackPane();

        rootStackPane.getStylesheets().clear();

        StyleController.getInstance().addNewStyleClass("/app/styles/rootStackPane.css");
        rootStackPane.getStyleClass().add("root-stack-pane");

        return rootStackPane;
    }

    private RootStackPane() throws Throwable{
        init();
    }

    protected void init() throws Throwable {
        ThreadType.checkNoVisualThread();

        createSettingsForMe();
    }

    /**
     * Clears every child, open dialogs included, before adding the new pane; a null pane leaves
     * the root empty.
     */
    public void setFirstChildPane(Pane childPane){
        getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
            getChildren().clear();

            if(childPane != null) {
                getChildren().add(childPane);
            }
        });
    }

    /**
     * Added last in the StackPane, so the node is drawn over all earlier children; null is
     * ignored.
     */
    public void showDialogPanel(Node dialogPane) {
        if(dialogPane != null) {
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                getChildren().add(dialogPane);
            });
        }
    }

    /**
     * Removes every child equal to the argument, through the iterator so the list is not changed
     * while it is walked.
     */
    public void removeAnyChild(Node dialogPane){
        if(dialogPane != null) {
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                Iterator<Node> iterator = getChildren().iterator();

                while (iterator.hasNext()) {
                    Node node = iterator.next();

                    if (dialogPane.equals(node)) {
                        iterator.remove();
                    }
                }
            });
        }
    }

    /**
     * Returns the bottom child, which is the pane given to setFirstChildPane when there was one,
     * or null when there are no children. It is read on the calling thread, without posting to the
     * main thread.
     */
    public Node getActiveFirstPane(){
        Node result = null;

        if(!CollectionUtilsFm.isEmpty(getChildren())){
            result = getChildren().get(0);
        }

        return result;
    }

    protected void createSettingsForMe(){
        getJavaFxUtilsIV().applyFastSpeed(this);
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV(){
        return JavaFxUtilsIVWrapper.getInstance();
    }

    protected static ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    protected IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }
}
