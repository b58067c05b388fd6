/*
 * Creates a plain AnchorPane with a fixed size and rounded background corners. The factory
 * registers its stylesheet, sets the corner radius as an inline style, replaces the style classes
 * with one default class, and fixes min, pref and max size to x by y.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import javafx.scene.layout.AnchorPane;

public class EmptyPaneWithRoundedCorners extends AnchorPane {
    private static final String TAG = EmptyPaneWithRoundedCorners.class.getName();

    public static EmptyPaneWithRoundedCorners createInstance(double x, double y, double backgroundRadius) throws Throwable {
        ThreadType.checkNoVisualThread();

        EmptyPaneWithRoundedCorners emptyPaneWithRoundedCorners = new EmptyPaneWithRoundedCorners();

        emptyPaneWithRoundedCorners.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/emptyPaneWithRoundedCorners.css");

        // The double is concatenated directly, so a radius of 8 yields "-fx-background-radius:
        // 8.0px;"; inline styles take precedence over stylesheet rules, so this radius wins over
        // any radius set in the CSS.
        emptyPaneWithRoundedCorners.setStyle("-fx-background-radius: " + backgroundRadius + "px;");

        // Clearing first makes "empty-pane-default" the only style class on the pane.
        emptyPaneWithRoundedCorners.getStyleClass().clear();
        emptyPaneWithRoundedCorners.getStyleClass().add("empty-pane-default");
        getJavaFxUtilsIV().applySizeForMinPrefMax(emptyPaneWithRoundedCorners, x, y);

        return emptyPaneWithRoundedCorners;
    }

    protected void init() throws Throwable {
        ThreadType.checkNoVisualThread();

        createSettingsForMe();
    }

    private EmptyPaneWithRoundedCorners() throws Throwable {
        init();
    }

    protected void createSettingsForMe() {
        getJavaFxUtilsIV().applyFastSpeed(this);
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    protected static ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
