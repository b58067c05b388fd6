/*
 * Checks the admin password flow with the main stage registered. An empty password comes back at
 * once, with no dialog and no check folder left behind. OK in a shown AdminRootPane runs the check
 * for the typed password, hides its stage and keeps the entered text. Along the way it disables OK
 * and enables it again, and both changes must happen on the FX thread. Both tests end by requiring
 * that the check folder no longer exists.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.helpers.MessageHelper;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * B4: the admin password check through "sudo -S mkdir/rm" of its temporary folder. The tests run as root,
 * whom sudo never refuses, so the refused branch (null, and the dialog that follows it) is not reached here.
 */
class AdminRootPaneTest {

    /**
     * The folder the check creates and removes; its absence after a test shows that nothing was
     * left behind.
     */
    private static final File CHECK_FOLDER = new File("/tmp/tmp_check_admin_pwd_folder");

    private static TestCaller caller;

    @BeforeAll
    static void startCaller() throws Exception {
        caller = TestCaller.start(true);
        // Registers the main window so that caller.mainStage can serve as the dialog's owner in
        // the first test.
        caller.registerMain();
    }

    @Test
    void emptyPasswordAcceptedWithoutDialog() throws Throwable {
        assertEquals("", MessageHelper.getAdminPasswordByDialog(caller.mainStage));
        assertFalse(CHECK_FOLDER.exists());
    }

    @Test
    void okInShownPaneChecksEnteredPasswordAndHides() throws Throwable {
        AdminRootPane pane = AdminRootPane.createInstance();
        List<Boolean> okToggledOnFxThread = new CopyOnWriteArrayList<>();
        Stage stage = TestCaller.onFx(() -> {
            Stage s = ShownRootStack.show(pane);
            ((PasswordField) pane.lookup(".pwd-text-field-admin-pwd-root")).setText("secret");
            Button ok = (Button) pane.lookupAll(".custom-button-admin-pwd-root").stream()
                    .filter(b -> ((Button) b).getText().equals("OK")).findFirst().orElseThrow();
            // The listener is added before the click, so it sees both the disable and the
            // re-enable, and it records whether each happened on the FX thread.
            ok.disableProperty().addListener((o, was, now) -> okToggledOnFxThread.add(Platform.isFxApplicationThread()));
            ok.fireEvent(ShownRootStack.click());
            return s;
        });

        long end = System.currentTimeMillis() + 10_000;
        // Waits up to 10 seconds for the stage to hide and for both toggles. A timeout does not
        // fail here; the assertions below report it.
        while ((stage.isShowing() || okToggledOnFxThread.size() < 2) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(stage.isShowing());
        assertEquals("secret", pane.getEnteredPassword());
        assertFalse(CHECK_FOLDER.exists());
        assertEquals(List.of(true, true), okToggledOnFxThread, "OK is disabled and enabled again on the FX thread");
    }
}
