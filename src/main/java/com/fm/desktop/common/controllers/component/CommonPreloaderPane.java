/*
 * A preloader overlay. A VBox anchored to all four edges stacks a progress indicator, a
 * 24-pixel-high spacer and a logo image. The pane consumes every mouse event that reaches it and
 * resets its cursor, so while it covers the screen, clicks do no work. It must be created off the
 * JavaFX thread. createInstance calls the constructor, which runs init. init calls
 * createSettingsForMe, then createVBoxMainFtChilds to build the children, then anchors the VBox.
 * createInstance then clears the pane's stylesheets and adds its root style class.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.helpers.ResourceHelper;
import com.fm.lib.app.Provider;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.libcore4all.core.PointFM;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class CommonPreloaderPane extends AnchorPane {
    
    //VARS
    private static final String TAG = CommonPreloaderPane.class.getName();
    
    //CONST
    private static final String FM_IMAGE = "app/assets/images/newLogo2023.png";
    /**
     * The logo's fit box. Because preserveRatio is on, the image is scaled to fit inside 175x40
     * rather than stretched to it.
     */
    private static final double FM_IMAGE_VIEW_WIDTH = 175.0;
    private static final double FM_IMAGE_VIEW_HEIGHT = 40.0;
    
    /**
     * A zero anchor on every side makes the VBox fill the whole pane.
     */
    private static final double VBOX_MAIN_ANCHOR = 0.0;
    
    /**
     * Used as the indicator's minimum, preferred and maximum size, so it stays 48x48.
     */
    private static final PointFM PROGRESS_INDICATOR_SIZE     = new PointFM(48.0, 48.0);
    private static final PointFM FM_LOGO_PANE_SIZE           = new PointFM(175.0, 40.0);
    /**
     * The vertical gap between the progress indicator and the logo.
     */
    private static final double  EMPTY_SPACE_BETWEEN_PROGRESS_AND_LOGO_HEIGHT = 24.0;
    
    //PROPERTIES
    private VBox             vBoxMain              = null;    
    private ProgressIndicator progressIndicator     = null;
    private Label            progressTextLabel     = null;
    private ImageView       fmLogoPane            = null;
    
    //CONTROL
    public static CommonPreloaderPane createInstance() throws Throwable {
        ThreadType.checkNoVisualThread();
        
        CommonPreloaderPane preloaderPane = new CommonPreloaderPane();
        
        preloaderPane.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/commonPreloaderPane.css");
        preloaderPane.getStyleClass().add("root-pane-common-preloader-pane");
        
        return preloaderPane;
    }
    
    private CommonPreloaderPane() throws Throwable {
        init();
    }
    
    protected void init() throws Throwable {
        ThreadType.checkNoVisualThread();
        
        // The mouse handler is installed before any child is built.
        createSettingsForMe();                       
        
        this.vBoxMain    = createVBoxMainFtChilds();        
        getChildren().add(vBoxMain);        
        getJavaFxUtilsIV().setAnchors(this, this.vBoxMain, VBOX_MAIN_ANCHOR, VBOX_MAIN_ANCHOR, VBOX_MAIN_ANCHOR, VBOX_MAIN_ANCHOR);
       
    }

    //CREATE METHODS//        
    protected VBox createVBoxMainFtChilds() throws Throwable{
        // overrideStyle returns the node it styles, so the VBox is created and styled in one
        // expression.
        VBox vBox = getJavaFxUtilsIV().overrideStyle(new VBox(), "vbox-cont-common-preloader-pane");
        
        // These fields are set here rather than in the constructor, because init calls this
        // method.
        this.progressIndicator  = createProgressIndicator();        
        vBox.getChildren().add(this.progressIndicator);
        
        // A width of 1 means the spacer only adds vertical distance.
        vBox.getChildren().add(createEmptyPane(1.0, EMPTY_SPACE_BETWEEN_PROGRESS_AND_LOGO_HEIGHT));
        
        this.fmLogoPane = createFmImageView();
        vBox.getChildren().add(this.fmLogoPane);
                
        return vBox;        
    }
    
    protected ImageView createFmImageView() throws Throwable {
        ThreadType.checkNoVisualThread();
        
        ImageView imageView = new ImageView();
        
        // Being mouse transparent, the image lets events fall through to this pane, where the
        // handler consumes them.
        imageView.setMouseTransparent(true);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setPickOnBounds(true);
        
        // The logo is loaded from the classpath through ResourceHelper.
        Image bgImageSource = ResourceHelper.getInstance().getImageFromResourceByPath(FM_IMAGE);
        imageView.setImage(bgImageSource);        
        imageView.setFitWidth(FM_IMAGE_VIEW_WIDTH);
        // Example: a 350x100 source image is limited by the height ratio 40/100 = 0.4, so it is
        // shown at 140x40.
        imageView.setFitHeight(FM_IMAGE_VIEW_HEIGHT);
        
        return imageView;
    }
    
    protected ProgressIndicator createProgressIndicator() throws Throwable{
        ProgressIndicator progressIndicatorLoc = new ProgressIndicator();
        progressIndicatorLoc.getStyleClass().add("progress-indicator-common-preloader-pane");
        // The indicator is locked at 48x48, so the VBox cannot resize it.
        getJavaFxUtilsIV().applySizeForMinPrefMax(progressIndicatorLoc, PROGRESS_INDICATOR_SIZE);
        return progressIndicatorLoc;
    }
    
    protected Pane createEmptyPane(double width, double height) throws Throwable{
        Pane pane = getJavaFxUtilsIV().overrideStyle(new Pane(), "empty-grow-pane-common-preloader-pane");
        
        getJavaFxUtilsIV().applySizeForMinPrefMax(pane, width, height);
        
        return pane;
    }
    
    protected void createSettingsForMe() {
        getJavaFxUtilsIV().applyFastSpeed(this);   
        // swallow all mouse events so nothing below the preloader can be used
        addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent mouseEvent) {
                // Consuming the event stops it from bubbling to this pane's parents.
                mouseEvent.consume();
                // Runs on every mouse event, so the cursor over the preloader always shows as the
                // default arrow.
                setCursor(Cursor.DEFAULT);
            }
        });
    }
    
    //HELPER//
    protected  VisualUpdaterProvider getVisualUpdaterProvider() {
        return Provider.getAppWrapper().getVisualUpdaterProvider();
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
