/*
 * Builds a full-size overlay pane that hosts popup nodes above the main window. The static
 * factories create the pane through a private constructor whose init stores the popup host,
 * installs the mouse handlers and adds a VBox anchored to all four edges; the factories then apply
 * CSS classes. Nodes are added either to that VBox or directly to the pane, and are removed from
 * both. These changes run on the FX thread through publishInMainThreadAsSafeWithWaiting, while the
 * methods themselves first call ThreadType.checkNoVisualThread. A click anywhere on the pane asks
 * the popup host to remove it.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.core.PaneToShowPopupOfMainWnd;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.interfaces.IMainStageRootPane;
import com.fm.desktop.common.core.interfaces.IPaneToShowPopup;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import java.util.Objects;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class ParentForPopupPanes extends AnchorPane {
    private static final String TAG = ParentForPopupPanes.class.getName();

    private static final double VBOX_CONT_ANCHORS = 0;

    private VBox vBoxCont;
    private IPaneToShowPopup iPaneToShowPopup;

    public static ParentForPopupPanes createInstance(
            IMainStageRootPane mainStageRootPane,
            boolean useHalfBlackBgColor)
            throws Throwable {

        IPaneToShowPopup iPaneToShowPopup = new PaneToShowPopupOfMainWnd(mainStageRootPane);
        return createInstanceByIPaneToShowPopup(
                iPaneToShowPopup, useHalfBlackBgColor);
    }

    public static ParentForPopupPanes createInstanceByIPaneToShowPopup(
            IPaneToShowPopup iPaneToShowPopup,
            boolean useHalfBlackBgColor)
            throws Throwable {

        ThreadType.checkNoVisualThread();

        Objects.requireNonNull(iPaneToShowPopup);

        ParentForPopupPanes parentForPopupPanes = new ParentForPopupPanes(
                iPaneToShowPopup);

        // Stylesheets on the pane itself are cleared, and the CSS file path is passed to
        // StyleController instead.
        parentForPopupPanes.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass(
                "/app/styles/parentForPopupPanes.css");

        if (useHalfBlackBgColor) {
            // overrideStyle returns the styled node, which is reassigned here; the flag only
            // chooses between the half-black background class and the plain one.
            parentForPopupPanes = getJavaFxUtilsIV().overrideStyle(
                    parentForPopupPanes, "root-pane-with-hal" +
                            "f-black-parent-for-popup-panes");
        } else {
            parentForPopupPanes = getJavaFxUtilsIV().overrideStyle(
                    parentForPopupPanes, "root-pane-parent" +
                            "-for-popup-panes");
        }

        return parentForPopupPanes;
    }

    private ParentForPopupPanes(IPaneToShowPopup iPaneToShowPopup)
            throws Throwable {

        init(iPaneToShowPopup);
    }

    protected void init(IPaneToShowPopup iPaneToShowPopup)
            throws Throwable {

        ThreadType.checkNoVisualThread();

        this.iPaneToShowPopup = iPaneToShowPopup;

        this.createSettingsForMe();

        this.vBoxCont = getJavaFxUtilsIV().overrideStyle(
                new VBox(), "vbox-cont-parent-for-popup-panes");

        getChildren().add(vBoxCont);

        // Zero on all four sides stretches the VBox over the whole pane, so nodes added with
        // auto-centring are laid out inside the full overlay area.
        getJavaFxUtilsIV().setAnchors(this, vBoxCont, VBOX_CONT_ANCHORS,
                VBOX_CONT_ANCHORS, VBOX_CONT_ANCHORS, VBOX_CONT_ANCHORS);
    }

    protected void createSettingsForMe() {
        getJavaFxUtilsIV().applyFastSpeed(this);

        // Клик по панели убирает её из родителя попапов
        this.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Handlers added with addEventHandler also receive clicks bubbling up from child
                // nodes, so a click on popup content that no child consumes also closes the
                // overlay.
                iPaneToShowPopup.removeAnyChild(ParentForPopupPanes.this);

                mouseEvent.consume();
            }
        });

        // Движение мыши не передаётся нижележащим узлам
        this.addEventHandler(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Consuming here stops the move from bubbling on to this pane's ancestors.
                mouseEvent.consume();
            }
        });
    }

    public void addAnyChild(Node node,
                            boolean useAutoCentring)
            throws Throwable {

        ThreadType.checkNoVisualThread();

        Objects.requireNonNull(node);

        getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
            // With auto-centring, the node goes into the VBox that fills the pane; otherwise it is
            // placed directly on the AnchorPane, after the VBox in child order, so it is drawn
            // above it.
            if (useAutoCentring) {
                vBoxCont.getChildren().add(node);
            } else {
                this.getChildren().add(node);
            }
        });
    }

    public void removeAnyChild(Node childToDel)
            throws Throwable {
        ThreadType.checkNoVisualThread();

        // A null node is ignored. The node is removed from both child lists, so callers need not
        // remember which mode addAnyChild used; removing from a list that lacks it does nothing.
        if (childToDel != null) {
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                vBoxCont.getChildren().remove(childToDel);
                this.getChildren().remove(childToDel);
            });
        }
    }

    protected VisualUpdaterProvider getVisualUpdaterProvider() {
        return Provider.getAppWrapper().getVisualUpdaterProvider();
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

    public IPaneToShowPopup getIPaneToShowPopup() {
        return iPaneToShowPopup;
    }
}
