/*
 * Builds the app's small Swing message windows and a JavaFX admin password prompt. Icons are
 * loaded through ResourceHelper, and load failures are logged rather than thrown. The tray and
 * system dialogs are nested panels holding a type-specific icon, a message label and, where it
 * applies, a close button. showTrayMessage shows a prepared dialog and disposes of it after a
 * delay. The password path first tries an empty password and opens a modal JavaFX window only when
 * that is rejected, waiting for the window to close before it reads the entry.
 */
package com.fm.desktop.common.helpers;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.StringKeyFm;
import com.fm.desktop.common.controllers.component.AdminRootPane;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.interfaces.IStage;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.core.utils.SwingUtilitesIV;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.platform.interfaces.SystemMessages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class MessageHelper {

    /**
     * Tag name
     */
    private static final String TAG = MessageHelper.class.getSimpleName();

    /**
     * When password is empty - it mets absence admin password.
     */
    private static final String EMPTY_ADMIN_PWD = "";

    /**
     * Create tray message dialog
     */
    public static JDialog createTrayMessageDialog(String message, SystemMessages.MessageType messageType) {
        JDialog dialog = new JDialog();
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // getImage logs and returns null if the icon cannot be loaded, rather than throwing.
        dialog.setIconImage(getImage(ResourceHelper.IMAGE_APP_ICO));

        //setup image from resource; without an image the 50x50 cell stays empty
        Image imageByType = getImageByType(messageType);
        // The null guard is needed because ImageIcon cannot wrap a null image; a JLabel with a
        // null icon just shows nothing.
        ImageIcon imageIconInfo = (imageByType != null) ? new ImageIcon(imageByType) : null;
        JPanel panelImage = new JPanel();
        panelImage.setPreferredSize(new Dimension(50, 50));
        panelImage.add(new JLabel(imageIconInfo));

        //setup label
        JLabel label = new JLabel(getMessageStandard(message, messageType), SwingConstants.CENTER);
        // The text above comes from getMessageStandard, so an ERROR message "Disk full" reads
        // "<brand>: Disk full", while NONE leaves it unchanged.
        label.setFont(new Font("Dialog", Font.PLAIN, 16));

        //setup button
        Image imageClose = getImage(ResourceHelper.IMAGE_CLOSE);
        ImageIcon imageIconClose = (imageClose != null) ? new ImageIcon(imageClose) : null;
        JButton button = new JButton(imageIconClose);
        button.setPreferredSize(new Dimension(14, 14));
        //close message window event (click on exit)
        button.addActionListener(e -> dialog.dispose());
        button.setIcon(imageIconClose);
        JPanel panelButton = new JPanel();
        panelButton.add(button);
        JPanel panelLayout = new JPanel();
        panelLayout.add(panelImage);
        panelLayout.add(label);
        JPanel panelGap = new JPanel();
        panelGap.add(panelLayout);
        JPanel root = new JPanel();
        // X_AXIS places the icon-and-text group first and the close button to its right, in one
        // row.
        root.setLayout(new BoxLayout(root, BoxLayout.X_AXIS));
        root.add(panelGap);
        //add button to window
        root.add(panelButton);
        //registering of listener - on mouse clicked
        dialog.addMouseListener(new MouseAdapter() {
            /**
             * Close on single click.
            */
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a single click that reaches the dialog and is not yet consumed closes it;
                // the second event of a double click has a count of 2 and is ignored.
                if (e.getClickCount() == 1 && !e.isConsumed()) {
                    dialog.dispose();
                    e.consume();
                }
            }
        });
        //add root dialog container panel
        dialog.add(root);
        // setUndecorated is only allowed while the dialog is not displayable, so it must come
        // before pack, which makes the dialog displayable.
        dialog.setUndecorated(true);
        dialog.setResizable(false);
        dialog.pack();
        return dialog;
    }

    /**
     * Create message dialog
     */
    public static JDialog createSystemMessageDialog(String message, String title, SystemMessages.MessageType messageType,
                                                    boolean undecorated,  Font messageFont) {
        final JDialog dialog = new JDialog();
        // The dialog is returned without pack or size, so the caller has to size and show it;
        // undecorated must be set before that happens.
        if (undecorated) { dialog.setUndecorated(true); }
        dialog.setTitle(title);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        //create labels
        JPanel panelLabel = new JPanel();
        JLabel jl = new JLabel(message, SwingConstants.CENTER);
        // With a null font the label keeps its look-and-feel default.
        if (messageFont != null) {
            jl.setFont(messageFont);
        }
        //create app icon (small)
        Image img = getImage(ResourceHelper.IMAGE_APP_ICO);
        dialog.setIconImage(img);

        //setup image from resource
        Image imgKind = getImageByType(messageType);
        // Unlike the tray dialog, the 50x50 image cell is added only when the icon actually
        // loaded.
        if (imgKind != null) {
            ImageIcon imageLogo = new ImageIcon(imgKind);
            JPanel panelImage = new JPanel();
            panelImage.setPreferredSize(new Dimension(50, 50));
            panelImage.add(new JLabel(imageLogo));
            panelLabel.add(panelImage);
        }
        panelLabel.add(jl);

        //create exit button
        Image imgClose = getImage(ResourceHelper.IMAGE_CLOSE);
        JPanel panelButton = null;
        // The custom close button appears only on undecorated dialogs whose close image loaded; a
        // decorated dialog is closed from its frame, which DISPOSE_ON_CLOSE handles.
        if (imgClose != null && undecorated) {
            ImageIcon imageLogoExit = new ImageIcon(imgClose);
            panelButton = new JPanel();
            JButton button = new JButton(imageLogoExit);
            button.setPreferredSize(new Dimension(14, 14));
            button.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
            button.setIcon(imageLogoExit);
            panelButton.add(button);
        }

        JPanel panelLogoAndLabel = new JPanel();
        panelLogoAndLabel.add(panelLabel);

        JPanel roots = new JPanel();
        roots.setLayout(new BoxLayout(roots, BoxLayout.X_AXIS));
        roots.add(panelLogoAndLabel);
        // panelButton stays null when no close button was built, so the row then holds only the
        // message.
        if (panelButton != null) {
            roots.add(panelButton);
        }
        dialog.add(roots);
        return dialog;
    }

    protected static SwingUtilitesIV getSwingUtilitesIV() {
        return SwingUtilitesIV.getInstance();
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    protected static ThreadUtils getThreadUtils() { return ThreadUtils.getInstance(); }

    /**
     * Return admin password.
     * Show password dialog if the empty password is not accepted.
     */
    @SuppressWarnings("Duplicates")
    public static String getAdminPasswordByDialog(IStage primaryStage) throws Throwable {
        // This is guarded because the dispatch below blocks until the JavaFX window closes, which
        // cannot be done from a visual thread.
        ThreadType.checkNoVisualThread();
        // A null result means the empty password was not accepted and the user must type one; any
        // non-null result makes this method return the empty string.
        String pwd = AdminRootPane.checkPassword(EMPTY_ADMIN_PWD);
        if (pwd == null) {
            AdminRootPane adminRootPane = AdminRootPane.createInstance();

            // The holder carries the scene out of the lambda, which cannot assign a local, so it
            // can be removed from StyleController after the window closes.
            Model<Scene> sceneModel = new Model<>(null);
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                Scene scene = getStyleController().createNewScene(adminRootPane);
                sceneModel.setObject(scene);

                Stage stage = new Stage();
                stage.setTitle(AppManager.getInstance().getString(StringKeyFm.install_password_dialog_title));
                stage.setScene(scene);
                // Modality and owner must be set before the stage is shown; WINDOW_MODAL blocks
                // input only to the owner. The cast fails with ClassCastException if the IStage
                // passed in is not a Stage.
                stage.initModality(Modality.WINDOW_MODAL);
                stage.initOwner((Stage) primaryStage);
                stage.setMinWidth(adminRootPane.getMinWidth());
                stage.setMinHeight(adminRootPane.getMinHeight());

                stage.setMaxWidth(adminRootPane.getMaxWidth());
                stage.setMaxHeight(adminRootPane.getMaxHeight());

                // showAndWait keeps the dispatched task running until the user closes the window,
                // so the lines after the dispatch run only after input.
                stage.showAndWait();
            });
            // The scene is dropped from StyleController's list once the window is gone.
            StyleController.getInstance().deleteSceneFromList(sceneModel.getObject());
            pwd = adminRootPane.getEnteredPassword();
        } else {
            pwd = EMPTY_ADMIN_PWD;
        }
        return pwd;
    }

    private static StyleController getStyleController() {
        return StyleController.getInstance();
    }

    @Deprecated
    public static String getAdminPasswordByDialogOld(String info) throws Throwable {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel label = new JLabel(info);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel passPanel = new JPanel();
        JPasswordField pass = new JPasswordField(20);
        JLabel prompt = new JLabel(AppManager.getInstance().getString(StringKeyFm.install_password_dialog_prompt));
        prompt.setAlignmentX(Component.LEFT_ALIGNMENT);
        passPanel.add(prompt);
        passPanel.add(pass);
        passPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(label);
        panel.add(passPanel);
        String[] options = new String[]{
                AppManager.getInstance().getString(StringKeyFm.install_password_dialog_ok_caption),
                AppManager.getInstance().getString(StringKeyFm.install_password_dialog_cancel_caption)};
        // The return value is the index of the chosen caption: 0 is OK, 1 is Cancel, and -1 means
        // the window was closed. Only 0 yields a password, so the other two return null.
        int ok = JOptionPane.showOptionDialog(null, panel,
                AppManager.getInstance().getString(StringKeyFm.install_password_dialog_title),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, options, options[0]);
        String result = null;
        if (ok == 0) {
            // The password field's char array is copied into a new String here.
            result = new String(pass.getPassword());
        }
        return result;
    }

    /**
     * This reads the default toolkit's screen size, which on several monitors is the primary
     * display.
     */
    public static int getScreenWidth() {
        return Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    public static int getScreenHeight() {
        return Toolkit.getDefaultToolkit().getScreenSize().height;
    }

    //show dialog
    public static void showTrayMessage(JDialog dialog, long delayMillis) {
        // A JDialog made with the no-argument constructor is modeless, so setVisible returns at
        // once and the dispose is then scheduled delayMillis later.
        dialog.setVisible(true);
        //close dialog after delay
        new RxHandler().postDelayed(
                () -> {
                    dialog.dispose();
                },
                delayMillis
        );
    }

    /**
     * Passing a null size keeps the image at its native size.
     */
    private static Image getImage(String imageName) {
        Image result = null;
        try {
            result = ResourceHelper.getInstance().getImageFromResource(null, imageName);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "getImage() - error while getting image: ", ex);
        }
        return result;
    }

    private static Image getImageByType(SystemMessages.MessageType messageType) {
        Image result = null;

        try {
            // A null messageType makes this switch throw NullPointerException, which the catch
            // below logs, returning null. A type outside the four listed cases also leaves the
            // result null.
            switch (messageType) {
                case NONE:
                    result = ResourceHelper.getInstance().getImageFromResource(null, ResourceHelper.IMAGE_APP_ICO);
                    break;
                case INFORMATION:
                    result = ResourceHelper.getInstance().getImageFromResource(null, ResourceHelper.IMAGE_INFO);
                    break;
                case WARNING:
                    result = ResourceHelper.getInstance().getImageFromResource(null, ResourceHelper.IMAGE_WARNING);
                    break;
                case ERROR:
                    result = ResourceHelper.getInstance().getImageFromResource(null, ResourceHelper.IMAGE_ERROR);
                    break;
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "getMessageTypeImage() - error while getting image: ", ex);
        }
        return result;
    }

    public static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /**
     * Prefix message with the brand name for information, warning and error types.
     * @param message Message
     * @param messageType Message type
     * @return Message standard (simple) case.
     */
    private static String getMessageStandard(String message, SystemMessages.MessageType messageType) {
        // For example, a WARNING message "Low space" becomes brand name + ": Low space"; NONE and
        // any other type return the message as given.
        if ((messageType == SystemMessages.MessageType.INFORMATION) ||
                (messageType == SystemMessages.MessageType.WARNING) ||
                (messageType == SystemMessages.MessageType.ERROR)) {
            StringBuilder sb = new StringBuilder(BuildConfigHelper.getInstance().getBrandName());
            sb.append(": ").append(message);
            message = sb.toString();
        }
        return message;
    }
}
