/*
 * Builds an admin password prompt pane. From top to bottom it holds an info text, a label and
 * password field row, a hidden wrong-password label, and OK and Cancel buttons. createInstance and
 * init must run off the JavaFX thread. Clicking OK or pressing Enter in the field runs
 * okButtonProc, which calls checkPassword on a background task. An accepted password hides the
 * window; a rejected one shows the error label and makes the field blink. Cancel clears the result
 * and hides the window. The caller then reads getEnteredPassword, which holds the checked
 * password, or null after Cancel or a rejection.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.core.enums.StringKeyFm;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.core.utils.LinuxFSUtils;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class AdminRootPane extends AnchorPane {

    // VARS
    private static final String TAG = AdminRootPane.class.getName();

    /**
     * The style class handed to applyBlinkAsSafe when a password is rejected.
     */
    private static final String ERROR_BLINK_CLASS = "error-blink";
    /**
     * A fixed path that checkPassword creates and then removes with sudo, to test the password.
     */
    private static final String TMP_CHECK_ADMIN_PWD_FOLDER = "/tmp/tmp_check_admin_pwd_folder";

    /**
     * The pane starts at 500x200 (its minimum and preferred size) and can grow to at most 650x400.
     */
    private static final double MIN_WIDTH = 500;
    private static final double MIN_HEIGHT = 200;

    private static final double MAX_WIDTH = 650;
    private static final double MAX_HEIGHT = 400;
    // PROPERTIES
    private VBox  mainVBox       = null;
    private Label infoLabel      = null;

    private HBox          pwdHBox           = null;
    private Label         pwdLabel          = null;
    private PasswordField pwdTextField      = null;
    private Label         wrongPasswordLabel = null;

    private HBox   buttonsHBox  = null;
    private Button okButton     = null;
    private Button cancelButton = null;

    /**
     * Written by the background check and by the Cancel handler; it stays null until an OK check
     * accepts the password.
     */
    private String passwordResult = null;

    public static AdminRootPane createInstance() throws Throwable {
        ThreadType.checkNoVisualThread();
        AdminRootPane adminRootPane = new AdminRootPane();

        // The pane's own stylesheet list is emptied, and the admin stylesheet is registered
        // through StyleController instead.
        adminRootPane.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/adminPwdRoot.css");
        adminRootPane.getStyleClass().add("root-pane-admin-pwd-root");

        adminRootPane.setMinSize(MIN_WIDTH, MIN_HEIGHT);
        adminRootPane.setPrefSize(MIN_WIDTH, MIN_HEIGHT);

        adminRootPane.setMaxWidth(MAX_WIDTH);
        adminRootPane.setMaxHeight(MAX_HEIGHT);

        return adminRootPane;
    }


    private AdminRootPane() throws Throwable {
        init();
    }

    protected void init() throws Throwable {
        // The constructor reaches this through createInstance, so the thread check runs before any
        // node is built.
        ThreadType.checkNoVisualThread();

        createSettingsForMe();

        mainVBox = createMainVBox();
        getChildren().add(mainVBox);
        getJavaFxUtilsIV().setAnchors(this, mainVBox, 0.0, 0.0, 0.0, 0.0);

        // The order of adding sets the vertical order: info text, password row, error label, then
        // buttons.
        infoLabel = createInfoLabel();
        mainVBox.getChildren().add(infoLabel);

        pwdHBox = createPwdHbox();
        mainVBox.getChildren().add(pwdHBox);

        wrongPasswordLabel = createWrongPasswordLabel();
        mainVBox.getChildren().add(wrongPasswordLabel);

        buttonsHBox = createButtonsHBox();
        mainVBox.getChildren().add(buttonsHBox);
    }

    protected Label createWrongPasswordLabel() {
        Label wrongPasswordLabel = new Label("wrong password !" + "Entered value = ");
        wrongPasswordLabel.getStyleClass().clear();
        wrongPasswordLabel.getStyleClass().add("wrong-password-label-admin-pwd-root");
        // Starts hidden; okButtonProc shows it on a rejection, and any edit in the field hides it
        // again.
        wrongPasswordLabel.setVisible(false);

        return wrongPasswordLabel;
    }

    protected Label createInfoLabel() {
        Label infoLabel = new Label(AppManager.getInstance().getString(StringKeyFm.install_password_dialog_info));
        
        infoLabel.getStyleClass().clear();
        infoLabel.getStyleClass().add("info-label-admin-pwd-root");
        return infoLabel;
    }

    protected VBox createMainVBox() {
        VBox vBox = new VBox();

        vBox.getStyleClass().clear();
        vBox.getStyleClass().add("main-vbox-admin-pwd-root");
        return vBox;
    }

    protected HBox createButtonsHBox() {
        HBox hBox = new HBox();
        hBox.getStyleClass().clear();
        hBox.getStyleClass().add("buttons-hbox-admin-pwd-root");

        // The OK button is kept in a field because okButtonProc disables it and enables it again.
        okButton = createOkButton();
        hBox.getChildren().add(okButton);

        cancelButton = createCancelButton();
        hBox.getChildren().add(cancelButton);

        return hBox;
    }

    protected Button createOkButton() {
        Button okButton = new Button(AppManager.getInstance().getString(StringKeyFm.install_password_dialog_ok_caption));

        okButton.getStyleClass().add("custom-button-admin-pwd-root");
        // The handler listens for MOUSE_CLICKED rather than an action event, so a Space key press
        // on the button does not fire it. Enter reaches okButtonProc through the field's own key
        // handler.
        okButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                okButtonProc();
            }
        });

        return okButton;
    }

    protected Button createCancelButton() {
        Button cancelButton = new Button(AppManager.getInstance().getString(StringKeyFm.install_password_dialog_cancel_caption));

        cancelButton.getStyleClass().add("custom-button-admin-pwd-root");
        cancelButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Clearing the result lets the caller treat Cancel the same as a rejection, even
                // if an earlier check stored a password.
                passwordResult = null;
                getScene().getWindow().hide();
            }
        });

        return cancelButton;
    }

    protected void okButtonProc() {
        // Disabled at once so a second click or Enter cannot start another check while one runs;
        // finally re-enables it on the FX thread.
        okButton.setDisable(true);

        // checkPassword refuses the JavaFX thread, so the check runs on a background task. Every
        // UI change inside it is published back to the JavaFX thread.
        AsyncRXTask.doInBackgroundAsSafe(() -> {

            try {
                getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> okButton.setDisable(true));

                passwordResult = checkPassword(pwdTextField.getText());

                if (passwordResult != null) {
                    // On acceptance passwordResult is already set before the window hides, so a
                    // caller reacting to the hide reads the password.
                    getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> getScene().getWindow().hide());
                }
                else {
                    getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> wrongPasswordLabel.setVisible(true));
                    // On rejection the wrong-password label shows, the field blinks with the
                    // error-blink style class and the window stays open.
                    getJavaFxUtilsIV().applyBlinkAsSafe(pwdTextField, ERROR_BLINK_CLASS);
                }
            }
            catch (Throwable ex) {
                // If checkPassword throws, passwordResult keeps its previous value, the window
                // stays open, and the error is logged with an empty message.
                Provider.getAppLogger().logError(
                        TAG,
                        "",
                        ex);
            }
            finally {
                getJavaFxUtilsIV().publishInMainThreadAsSafe(() -> okButton.setDisable(false));
            }
        });
    }

    /**
     * Verifies the admin password on Mac/Unix by creating and removing a temporary folder via sudo.
     * Returns the password if accepted, otherwise null.
     */
    public static String checkPassword(String password) throws Throwable {
        ThreadType.checkNoVisualThread();
        // On any other system the password comes back unchanged, so any entry, including an empty
        // one, is accepted.
        if (getOSValidator().isMacOrUnixAndNotAndroid()) {
            String fullFolderName = TMP_CHECK_ADMIN_PWD_FOLDER;
            // Whether the sudo folder creation succeeds is the test itself. For example, a wrong
            // password makes it return false, and the method returns null.
            boolean folderCreated = getLinuxFSUtils().createAnyFolderPathAsSudo(getAppLogger(), fullFolderName, password);

            if (!folderCreated) {
                password = null;
            }
            else {
                // The folder is removed only after a successful creation. The result of the
                // removal does not change the returned value.
                getLinuxFSUtils().removeAnyPathWithContentAsSudo(getAppLogger(), fullFolderName, password);
            }
        }
        return password;
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected static LinuxFSUtils getLinuxFSUtils() {
        return LinuxFSUtils.getInstance();
    }

    protected static OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    protected HBox createPwdHbox() {
        HBox hBox = new HBox();
        hBox.getStyleClass().clear();
        hBox.getStyleClass().add("pwd-hbox-admin-pwd-root");

        pwdLabel = createPwdLabel();
        hBox.getChildren().add(pwdLabel);
        // The label keeps its natural width, while the field takes all remaining horizontal space
        // in the row.
        HBox.setHgrow(pwdLabel, Priority.NEVER);

        pwdTextField = createPwdTextField();
        hBox.getChildren().add(pwdTextField);
        HBox.setHgrow(pwdTextField, Priority.ALWAYS);

        return hBox;
    }

    protected PasswordField createPwdTextField() {
        PasswordField pwdTextField = new PasswordField();
        pwdTextField.getStyleClass().clear();
        pwdTextField.getStyleClass().add("pwd-text-field-admin-pwd-root");
        pwdTextField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                // Editing the field hides the error message left over from a rejected attempt.
                wrongPasswordLabel.setVisible(false);
            }
        });

        pwdTextField.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Enter runs the same check as clicking OK.
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    okButtonProc();
                }
            }
        });

        return pwdTextField;
    }

    protected Label createPwdLabel() {
        String text = AppManager.getInstance().getString(StringKeyFm.install_password_dialog_prompt);

        Label pwdLabel = new Label(text);
        pwdLabel.getStyleClass().clear();
        pwdLabel.getStyleClass().add("pwd-label-admin-pwd-root");

        return pwdLabel;
    }

    protected void createSettingsForMe() {
        getJavaFxUtilsIV().applyFastSpeed(this);
    }

    //HELPER
    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    protected static ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    //EXTERNAL API
    public String getEnteredPassword() {
        // Meaningful once the window has been hidden: null unless the last check accepted the
        // password.
        return passwordResult;
    }
}
