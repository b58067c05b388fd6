/*
 * A fixed 52x52 pane whose look comes from the style class of a CircleButtonType. It is created
 * off the JavaFX thread through createInstance, which clears its stylesheets and style classes and
 * applies the type's class. applyNewStyle switches to another type's style on the JavaFX thread.
 * The class also stores an optional hint pane and a click-enabled flag for callers; neither is
 * read here.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.enums.CircleButtonType;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.PointFM;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import javafx.scene.layout.AnchorPane;

public class CircleButton extends AnchorPane {

    // VARS
    private static final String TAG = CircleButton.class.getName();

    // CONSTS
    public static final PointFM CIRCLE_BUTTON_STANDARD_SIZE = new PointFM(52.0, 52.0);
    
    // PROPERTIES
    private AnchorPane      hintPane        = null;
    /**
     * The current type; applyNewStyle compares against it so that setting the same type does
     * nothing.
     */
    private CircleButtonType circleButtonType = null;
    /**
     * Starts true; only the getter and setter touch it in this class.
     */
    private boolean          enableToClick   = true;
    
    // CONTROL
    public static CircleButton createInstance(CircleButtonType circleButtonType) throws Throwable {
        ThreadType.checkNoVisualThread();
        
        CircleButton circleButton = new CircleButton(circleButtonType);
        
        circleButton.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/circleButton.css");
        
        // Clearing the style classes first leaves the type's class as the only one on the pane.
        circleButton.getStyleClass().clear();
        circleButton.getStyleClass().add(circleButtonType.getStyleClass());
        
        getJavaFxUtilsIV().applySizeForMinPrefMax(
                circleButton, 
                CIRCLE_BUTTON_STANDARD_SIZE.getX(), 
                CIRCLE_BUTTON_STANDARD_SIZE.getY());
        
        return circleButton;
    }

    private CircleButton(CircleButtonType circleButtonType) throws Throwable {        
        this.circleButtonType = circleButtonType;
        
        // The type is assigned before init so that it is already set once construction finishes.
        init();
    }

    protected void init() throws Throwable {
        ThreadType.checkNoVisualThread();
        
        createSettingsForMe();
    }
    
    //ALL IS API AND HELPER     
    public void applyNewStyle(CircleButtonType circleButtonType){
        // Example: passing the type already in use skips the JavaFX thread hop entirely.
        if(!this.circleButtonType.equals(circleButtonType)){            
            // The caller blocks until the JavaFX thread has applied the style. The field is
            // updated inside the same task, so it changes only after the new style is in place.
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                getJavaFxUtilsIV().overrideStyle(this, circleButtonType.getStyleClass()); 
                this.circleButtonType = circleButtonType;
            });                        
        }
    }
    
    public void setHintPane(AnchorPane hintPane) {
        this.hintPane = hintPane;
    }

    public AnchorPane getHintPane() {
        return hintPane;
    }

    public boolean isEnableToClick() {
        return enableToClick;
    }

    public void setEnableToClick(boolean enableToClick) {
        this.enableToClick = enableToClick;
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

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
