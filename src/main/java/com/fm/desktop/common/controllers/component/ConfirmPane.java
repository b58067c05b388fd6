/*
 * Builds a confirmation pane with a question label above OK and Cancel buttons, sized to at least
 * 500 by 190. init creates the main VBox, anchors it to fill the pane, then appends the label and
 * the button row. Each button records its choice in confirmYes through
 * publishInMainThreadAsSafeWithWaiting and hides the window that holds the scene. Callers can set
 * the question with setTextForQuestionLabel and read the choice afterwards with isConfirmYes.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.core.enums.StringKeyFm;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ConfirmPane extends AnchorPane {

    private static final String TAG = ConfirmPane.class.getName();

    private static final double MIN_WIDTH = 500;

    private static final double MIN_HEIGHT = 190;

    private VBox mainVBox = null;

    private Label questionLabel = null;

    private HBox buttonsHBox = null;

    private Button okButton = null;

    private Button cancelButton = null;

    /**
     * Starts false and is set only by the button handlers; if the window is hidden some other way
     * before any click, isConfirmYes still returns false.
     */
    private boolean confirmYes = false;

    public static ConfirmPane createInstance() throws Throwable {
        ThreadType.checkNoVisualThread();

        ConfirmPane confirmPane = new ConfirmPane();

        confirmPane.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/confirmPane.css");

        confirmPane.getStyleClass().add("root-pane-confirm-pane");
        // Setting both min and pref to 500 by 190 makes that the default size while still letting
        // the pane grow.
        confirmPane.setMinSize(MIN_WIDTH, MIN_HEIGHT);
        confirmPane.setPrefSize(MIN_WIDTH, MIN_HEIGHT);

        return confirmPane;
    }

    private ConfirmPane() throws Throwable {
        init();
    }

    protected void init() throws Throwable {
        ThreadType.checkNoVisualThread();

        createSettingsForMe();

        mainVBox = createMainVBox();

        getChildren().add(mainVBox);

        getJavaFxUtilsIV().setAnchors(this, mainVBox, 0.0, 0.0, 0.0, 0.0);

        questionLabel = createQuestionLabel();
        mainVBox.getChildren().add(questionLabel);

        buttonsHBox = createButtonsHBox();
        mainVBox.getChildren().add(buttonsHBox);
    }

    protected HBox createButtonsHBox() {
        HBox hBox = new HBox();
        // Clearing the style classes first leaves only the custom class, so no other selector
        // matches this box.
        hBox.getStyleClass().clear();
        hBox.getStyleClass().add("buttons-hbox-confirm-pane");
        {
            okButton = createOkButton();
            hBox.getChildren().add(okButton);
        }
        {
            cancelButton = createCancelButton();
            hBox.getChildren().add(cancelButton);
        }
        return hBox;
    }

    protected Button createOkButton() {
        Button button = new Button
                (AppManager.getInstance().getString(StringKeyFm.install_password_dialog_ok_caption));
        // The custom class is added next to Button's default "button" class instead of replacing
        // it, so the default button rules and the custom ones both apply.
        button.getStyleClass().add("custom-button-confirm-pane");

        button.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // The choice and the hide are done together inside
                // publishInMainThreadAsSafeWithWaiting; getScene().getWindow() requires the pane
                // to already be shown in a window, or the chained calls throw.
                getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                    ConfirmPane.this.confirmYes = true;
                    getScene().getWindow().hide();
                });
            }
        });
        return button;
    }

    protected Button createCancelButton() {
        Button button = new Button
                (AppManager.getInstance().getString(StringKeyFm.install_password_dialog_cancel_caption));
        button.getStyleClass().add("custom-button-confirm-pane");

        button.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                    ConfirmPane.this.confirmYes = false;
                    getScene().getWindow().hide();
                });
            }
        });
        return button;
    }

    public void setTextForQuestionLabel(String text) {
        // The text change is routed through publishInMainThreadAsSafeWithWaiting, and it needs
        // init to have created questionLabel first.
        getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> questionLabel.setText(text));
    }

    protected Label createQuestionLabel() {
        Label label = new Label("Some default question. Need to change!");
        // Clearing removes Label's default "label" style class, so only the confirm-pane rule
        // styles the question.
        label.getStyleClass().clear();
        label.getStyleClass().add("question-label-confirm-pane");
        return label;
    }

    protected VBox createMainVBox() {
        VBox vBox = new VBox();
        vBox.getStyleClass().clear();
        vBox.getStyleClass().add("main-vbox-confirm-pane");
        return vBox;
    }

    protected void createSettingsForMe() {
        JavaFxUtilsIVWrapper.getInstance().applyFastSpeed(this);
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    protected static ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    public boolean isConfirmYes() {
        return confirmYes;
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
