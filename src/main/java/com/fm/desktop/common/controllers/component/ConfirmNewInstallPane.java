/*
 * Builds a fixed-width popup that asks whether to install an available update, showing a localized
 * prompt, the display version from the given UpdateAppFileInfo, and two clickable panes for
 * install and cancel. Every builder method runs ThreadType.checkNoVisualThread() first, and init
 * chains them top-down: main VBox, white VBox, labels and spacers, then the button row. Either
 * button removes the supplied ParentForPopupPanes from the pane it was shown in. A separate caller
 * thread blocks in waitUntilPaneWillBeClosedAndGetResult, polling for that removal, then reads the
 * volatile flag that only the install button sets.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.core.UpdateAppFileInfo;
import com.fm.core.enums.StringKeyFm;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import java.util.Objects;

import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ConfirmNewInstallPane extends AnchorPane {

    private static final String TAG = ConfirmNewInstallPane.class.getName();

    private static final double PANE_WIDTH = 508;

    private static final double VBOX_CONT_MAIN_ANCHORS = 0.d;

    private static final double EMPTY_PANE_TOP_BOTTOM_HEIGHT = 40.d;

    private static final double HEIGHT_BEFORE_AVAILABLE_VERSION_XXX_LABEL = 16;

    private static final double HEIGHT_BEFORE_HBOX_BUTTONS = 32.d;

    private static final double ANY_BUTTON_VBOX_ANCHORS = 0;

    private static final double EMPTY_SPACE_BEFORE_CANCEL_BUTTON = 16;

    /**
     * Horizontal padding left on each side of the button row once two 188-wide buttons and the 16
     * gap are placed: (508 - (2 * 188 + 16)) / 2 = (508 - 392) / 2 = 58.
     */
    private static final double LEFT_RIGHT_PADDINGS = (PANE_WIDTH - (2 * 188.d + EMPTY_SPACE_BEFORE_CANCEL_BUTTON)) / 2.d;

    private UpdateAppFileInfo updateAppFileInfo;

    private VBox vBoxContMain;

    private VBox vBoxContWhite;

    private Label setNewVersionLabel;

    private Label availableVersionXXXLabel;

    private HBox hBoxButtons;

    private AnchorPane okButton;

    private AnchorPane cancelButton;

    /**
     * Written by the click handler and read by the thread polling in
     * waitUntilPaneWillBeClosedAndGetResult; volatile makes the handler's write visible to that
     * other thread.
     */
    private volatile boolean okButtonWasPressed = false;

    /**
     * Serves as both the node that closeMe removes and the node whose presence the wait loop
     * checks, so closing and waiting stay tied to this one object.
     */
    private ParentForPopupPanes parentForPopupPanes;

    /**
     * Clears this pane's own stylesheet list and registers the shared CSS path through
     * StyleController before adding the root style class, so styling comes from that registered
     * sheet.
     */
    public static ConfirmNewInstallPane createInstance(UpdateAppFileInfo updateAppFileInfo,
                                                       ParentForPopupPanes parentForPopupPanes) throws Throwable {

        ThreadType.checkNoVisualThread();

        ConfirmNewInstallPane result = new ConfirmNewInstallPane(updateAppFileInfo, parentForPopupPanes);

        result.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/confirmNewInstallPane.css");

        result.getStyleClass().add("root-pane-confirm-new-install-pane");

        return result;
    }

    private ConfirmNewInstallPane(UpdateAppFileInfo updateAppFileInfo,
                                  ParentForPopupPanes parentForPopupPanes) throws Throwable {
        init(updateAppFileInfo, parentForPopupPanes);
    }

    protected void init(UpdateAppFileInfo updateAppFileInfo, ParentForPopupPanes parentForPopupPanes) throws Throwable {
        ThreadType.checkNoVisualThread();

        // Only parentForPopupPanes is null-checked; a null updateAppFileInfo passes here and fails
        // later when the version label text is built.
        Objects.requireNonNull(parentForPopupPanes);

        // Both fields must be assigned before the builders run, because
        // createVBoxContWhiteFtChilds reads updateAppFileInfo to build the version text.
        this.updateAppFileInfo = updateAppFileInfo;
        this.parentForPopupPanes = parentForPopupPanes;

        createSettingsForMe();

        vBoxContMain = createVBoxContMainFtChilds();
        getChildren().add(vBoxContMain);

        // Zero on all four sides stretches the main VBox over this whole pane.
        getJavaFxUtilsIV().setAnchors(this, vBoxContMain,
                VBOX_CONT_MAIN_ANCHORS,
                VBOX_CONT_MAIN_ANCHORS,
                VBOX_CONT_MAIN_ANCHORS,
                VBOX_CONT_MAIN_ANCHORS);

    }

    protected VBox createVBoxContMainFtChilds() throws Throwable {
        ThreadType.checkNoVisualThread();

        VBox vBox = getJavaFxUtilsIV().overrideStyle(new VBox(), "vbox-cont-main-confirm-new-install-pane");

        vBoxContWhite = createVBoxContWhiteFtChilds();
        vBox.getChildren().add(vBoxContWhite);

        return vBox;
    }

    /**
     * Stacks, top to bottom: a 40-high spacer, the prompt label, a 16-high spacer, the version
     * label, a 32-high spacer, the button row and another 40-high spacer; the spacers are 1 wide
     * so they add only height.
     */
    protected VBox createVBoxContWhiteFtChilds() throws Throwable {
        ThreadType.checkNoVisualThread();

        VBox vBox = getJavaFxUtilsIV().overrideStyle(new VBox(), "vbox-cont-white-confirm-new-install-pane");

        // Min, pref and max are all 508, so the white box keeps that width whatever its parent
        // offers.
        vBox.setMinWidth(PANE_WIDTH);
        vBox.setPrefWidth(PANE_WIDTH);
        vBox.setMaxWidth(PANE_WIDTH);

        {
            vBox.getChildren().add(createEmptyPane(1, EMPTY_PANE_TOP_BOTTOM_HEIGHT));
        }
        {
            String textForSetNewVersionLabel = AppManager.getInstance().getString(StringKeyFm.update_alert_content);
            setNewVersionLabel = getJavaFxUtilsIV().overrideStyle(new Label(textForSetNewVersionLabel),
                    "set-new-version-label-confirm-new-install-pane");
            vBox.getChildren().add(setNewVersionLabel);
        }
        {
            vBox.getChildren().add(createEmptyPane(1, HEIGHT_BEFORE_AVAILABLE_VERSION_XXX_LABEL));
            // The localized prefix and the display version are joined by one space; if
            // getDisplayVersion() returns null, the label ends in the text "null".
            String textAvailableVersionXXXLabel = AppManager.getInstance().getString
                    (StringKeyFm.available_new_player_version_text) + " " + updateAppFileInfo.getDisplayVersion();

            availableVersionXXXLabel = getJavaFxUtilsIV().overrideStyle(new Label(textAvailableVersionXXXLabel),
                    "available-version-xxx-label-confirm-new-install-pane");

            vBox.getChildren().add(availableVersionXXXLabel);
        }
        {
            vBox.getChildren().add(createEmptyPane(1, HEIGHT_BEFORE_HBOX_BUTTONS));
        }
        {
            hBoxButtons = createHBoxButtonsFtChilds();
            vBox.getChildren().add(hBoxButtons);
        }
        {
            vBox.getChildren().add(createEmptyPane(1, EMPTY_PANE_TOP_BOTTOM_HEIGHT));
        }
        return vBox;
    }

    /**
     * Lays out the install pane, a 16-wide by 1-high spacer, then the cancel pane; the fields keep
     * references to both buttons.
     */
    protected HBox createHBoxButtonsFtChilds() throws Throwable {
        ThreadType.checkNoVisualThread();

        HBox hBox = getJavaFxUtilsIV().overrideStyle(new HBox(), "any-button-hbox-confirm-new-install-pane");

        {
            okButton = createOkButton();
            hBox.getChildren().add(okButton);
        }
        {
            hBox.getChildren().add(createEmptyPane(EMPTY_SPACE_BEFORE_CANCEL_BUTTON, 1));
        }
        {
            cancelButton = createCancelButton();
            hBox.getChildren().add(cancelButton);
        }
        return hBox;
    }

    protected AnchorPane createCancelButton() throws Throwable {
        ThreadType.checkNoVisualThread();

        // Cancel only closes the pane, leaving okButtonWasPressed false, so the waiting caller
        // receives false.
        String cancelText = Localization.getString(StringKeyFm.install_password_dialog_cancel_caption);

        AnchorPane cancelButtonLoc = createAnyButton(cancelText, false);

        cancelButtonLoc.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                mouseEvent.consume();
                closeMe();
            }
        });
        return cancelButtonLoc;
    }

    protected AnchorPane createOkButton() throws Throwable {
        ThreadType.checkNoVisualThread();

        String okText = Localization.getString(StringKeyFm.install_update_text);

        AnchorPane okButtonLoc = createAnyButton(okText, true);

        okButtonLoc.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The flag is set before closeMe, so by the time the polling thread sees the
                // holder gone, the value it reads is already true.
                okButtonWasPressed = true;
                mouseEvent.consume();
                closeMe();
            }
        });
        return okButtonLoc;
    }

    /**
     * The blue style class is used when useBlueBgColor is true, and the transparent one otherwise;
     * in this class only the install button passes true.
     */
    protected AnchorPane createAnyButton(String buttonText, boolean useBlueBgColor) throws Throwable {
        ThreadType.checkNoVisualThread();

        String style = "any-button-anchor-pane-transparent-confirm-new-install-pane";

        if (useBlueBgColor) {
            style = "any-button-anchor-pane-confirm-new-install-pane";
        }

        AnchorPane pane = getJavaFxUtilsIV().overrideStyle(new AnchorPane(), style);
        // Works back to each button's width from the padding: (508 - (2 * 58 + 16)) / 2 = (508 -
        // 132) / 2 = 188, so only a max width is set and the button can shrink below it.
        final double maxWidth = (PANE_WIDTH - (2 * LEFT_RIGHT_PADDINGS + EMPTY_SPACE_BEFORE_CANCEL_BUTTON)) / 2.d;
        pane.setMaxWidth(maxWidth);

        VBox vBox = getJavaFxUtilsIV().overrideStyle(new VBox(), "any-button-vbox-confirm-new-install-pane");

        Label label = getJavaFxUtilsIV().overrideStyle(new Label(buttonText),
                "any-button-label-confirm-new-install-pane");

        vBox.getChildren().add(label);

        pane.getChildren().add(vBox);

        // The inner VBox carrying the label is anchored at zero on every side, so it fills the
        // button pane.
        getJavaFxUtilsIV().setAnchors(pane, vBox,
                ANY_BUTTON_VBOX_ANCHORS,
                ANY_BUTTON_VBOX_ANCHORS,
                ANY_BUTTON_VBOX_ANCHORS,
                ANY_BUTTON_VBOX_ANCHORS);

        return pane;
    }

    /**
     * The width and height are applied to min, pref and max size through applySizeForMinPrefMax,
     * giving a fixed-size gap in either direction.
     */
    protected Pane createEmptyPane(double width, double height) throws Throwable {
        ThreadType.checkNoVisualThread();

        Pane pane = getJavaFxUtilsIV().overrideStyle(new Pane(), "empty-pane-confirm-new-install-pane");

        getJavaFxUtilsIV().applySizeForMinPrefMax(pane, width, height);

        return pane;
    }

    protected void closeMe() {
        // Removes the holder, not this pane, from the popup container; that removal is what ends
        // the wait loop.
        parentForPopupPanes.getIPaneToShowPopup().removeAnyChild(parentForPopupPanes);
    }

    /**
     * Blocks the calling thread and returns true only if the install button was clicked; it
     * returns only after the holder is no longer a child of its popup container.
     */
    public boolean waitUntilPaneWillBeClosedAndGetResult() throws Throwable {
        ThreadType.checkNoVisualThread();

        Objects.requireNonNull(parentForPopupPanes);

        // Waits one second before the first check; each later check waits another 500 ms, so the
        // earliest return comes about 1.5 seconds after the call.
        getThreadUtils().safeSleep(1000);

        boolean result = false;

        // Poll until the popup holder has been removed from its parent pane
        boolean exit = false;
        while (!exit) {
            getThreadUtils().safeSleep(500);
            boolean contains = parentForPopupPanes.getIPaneToShowPopup().isContainsChild(parentForPopupPanes);
            if (!contains) {
                exit = true;
            }
        }
        result = okButtonWasPressed;

        return result;
    }

    protected void createSettingsForMe() {
        // Handlers added to a node run while the event bubbles up from its target, so the buttons'
        // own click handlers fire before this catch-all consumes the event.
        getJavaFxUtilsIV().applyFastSpeed(this);

        // Swallow all mouse events so they do not reach the panes underneath
        addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                mouseEvent.consume();
            }
        });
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

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
