/*
 * A JavaFX FXML controller that shows a locally served web page in a WebView. When the FXML loader
 * calls initialize, the controller stores itself in a static field and starts loading the page.
 * showSecondScreenWebView reads that field to choose a path. If no scene is attached yet, it loads
 * the layout into a new Stage through getStage. Otherwise it moves the existing scene into a fresh
 * Stage. Either way it sizes the stage to two thirds of the screen width and the full height, then
 * shows it.
 */
package com.fm.desktop.common.controllers;

import com.fm.core.enums.StringKeyFm;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.helpers.MessageHelper;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class SecondScreenFormController {
    
    //VARS
    private static final String TAG = SecondScreenFormController.class.getSimpleName();
    
    //CONST
    public static String SECOND_SCREEN_URL = "http://localhost:" + Config.getInstance().getPort();
    
    //STATIC PROPERTIES
    private static SecondScreenFormController instance = null;
    
    //PROPERTIES
    @FXML
    private WebView secondScreen;
    
    //STATIC GETTERS
    public static SecondScreenFormController getInstance() {
        return instance;
    }

    //NODE FORM METHODS
    @FXML
    public void initialize() {
        // Publishes the FXML-created controller for the static methods; if the form is loaded
        // again, the latest controller replaces the earlier one.
        instance = this;
        
        WebEngine webEngine = secondScreen.getEngine();
        
        // WebEngine.load only starts the load, so initialize returns before the page has arrived.
        webEngine.load(SECOND_SCREEN_URL);
    }

    public Scene getScene() {
        return secondScreen.getScene();
    }
    
    public static void showSecondScreenWebView() throws Throwable {
        SecondScreenFormController instance = getInstance();
        
        // A null result, either because no controller exists yet or because the WebView is not in
        // a scene, sends control to the FXML path below.
        Scene ssScene = instance != null ? instance.getScene() : null;
        Stage stage;
        
        if(ssScene == null){
            // getStage prefixes "layouts/", so the resource looked up is
            // "layouts/app/layouts/secondScreenForm.fxml".
            stage = getStage("app/layouts/secondScreenForm.fxml");
        }else{
            // reopen the already loaded scene in a fresh stage
            Scene scene = ssScene.getWindow().getScene();
            stage = (Stage) ssScene.getWindow();
            // The scene is detached before the old stage closes, because JavaFX rejects a scene
            // that is still set on another window.
            stage.setScene(null);
            stage.close();
            stage = new Stage();
            stage.setScene(scene);
        }        
        
        // For a 1920-pixel-wide screen this gives 1920 - 640 = 1280, which is two thirds of the
        // width.
        stage.setWidth(MessageHelper.getScreenWidth() - MessageHelper.getScreenWidth()/3);
        stage.setHeight(MessageHelper.getScreenHeight());
        stage.setTitle(AppManager.getInstance().getString(StringKeyFm.advanced_player_management));

        stage.show();
    }

    private static StyleController getStyleController() {
        return StyleController.getInstance();
    }

    public static Stage getStage(String fxmlName) throws Throwable {
        Stage stage = new Stage();
        fxmlName = "layouts/" + fxmlName;
        Parent root = null;
        FXMLLoader loader = new FXMLLoader();
        URL location = SecondScreenFormController.class.getClassLoader().getResource(fxmlName);

        loader.setLocation(location);
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        try (InputStream fxmlStream = location.openStream()) {
            root = loader.load(fxmlStream);
        } catch (IOException ex) {
            getAppLogger().logError(TAG, "getStage(): ", ex);
            // The I/O failure is logged and then rethrown unchecked, so callers get no Stage.
            throw new RuntimeException(ex);
        }

        // A black 300x275 scene is only the starting size; showSecondScreenWebView resizes the
        // stage before showing it.
        Scene scene = getStyleController().createNewScene(root, 300.0, 275.0, Color.BLACK);

        stage.setTitle("");
        stage.setScene(scene);

        return stage;
    }
    
    
    //HELPER METHODS
    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
    
}
