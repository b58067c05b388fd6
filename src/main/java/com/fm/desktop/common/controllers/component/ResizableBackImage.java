/*
 * Shows one background image in a mouse-transparent ScrollPane and keeps it scaled so it covers
 * the window. The image is loaded once at construction, from a file in the skin folder when that
 * file exists and otherwise from a resource path, and is held in bgImageView. Every change of the
 * pane's bounds queues a repaint event with the visual updater provider. repaintMe works out the
 * covering size and, only when it differs in whole pixels from the current fit, posts the new fit
 * to the main thread. Construction and repaintMe both check that they are not on the visual
 * thread.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.core.VisualUpdaterEvent;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.desktop.common.core.ImageFtSource;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.enums.ImageSourceEnum;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.helpers.ResourceHelper;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.libcore4all.core.PointFM;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.ImageUtilsAll;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

public class ResizableBackImage extends ScrollPane {

    private static final String TAG = ResizableBackImage.class.getName();

    private String pathToDefaultImageFromResources;
    private String relativePathFromSkin;
    private IAppLogger appLogger;

    private volatile ImageView bgImageView = null;
    //This will contains a lastes bgImage size(like native size)
    private volatile PointFM bgImageSourceSize = new PointFM(0d, 0d);

    private ImageSourceEnum imageSourceEnum;

    /**
     * Must be called off the visual thread. The constructor has already loaded the image before
     * the stylesheet list is emptied, the shared CSS file is registered through StyleController
     * and the style class is added.
     */
    public static ResizableBackImage createInstance(IAppLogger appLogger, String pathToDefaultImageFromResources
            , String relativePathFromSkin) throws Throwable{
        ThreadType.checkNoVisualThread();

        ResizableBackImage resizableBackImage = new ResizableBackImage(appLogger, pathToDefaultImageFromResources
                                                                                          ,relativePathFromSkin);

        resizableBackImage.getStylesheets().clear();

        StyleController.getInstance().addNewStyleClass("/app/styles/resizeableBackImage.css");
        resizableBackImage.getStyleClass().add("scroll-pane-cont-resizeable-back-image");

        resizableBackImage.setMouseTransparent(true);

        return resizableBackImage;
    }

    private ResizableBackImage(IAppLogger appLogger, String pathToDefaultImageFromResources
            ,String relativePathFromSkin) throws Throwable{
        init(appLogger, pathToDefaultImageFromResources, relativePathFromSkin);
    }

    /**
     * Fields are stored before the view is built because createBackImageView reads the paths and
     * the logger. The bounds listener is added first, but addEventToRepaint ignores events until
     * bgImageView is assigned below.
     */
    protected void init(IAppLogger appLogger, String pathToDefaultImageFromResources, String relativePathFromSkin) throws Throwable {
        ThreadType.checkNoVisualThread();

        this.appLogger = appLogger;
        this.pathToDefaultImageFromResources = pathToDefaultImageFromResources;
        this.relativePathFromSkin = relativePathFromSkin;

        createSettingsForMe();

        bgImageView = createBackImageView();
        setContent(bgImageView);
    }

    protected void createSettingsForMe(){
        getJavaFxUtilsIV().applyFastSpeed(this);
        setMouseTransparent(true);

        // Both bounds arguments are ignored: any move or resize queues a repaint, and repaintMe
        // decides whether the size really changed.
        boundsInParentProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observableValue, Bounds parentSizeLast, Bounds parentSizeCur) {
                addEventToRepaint(VisualUpdaterEventType.resizableBackImage_changeBounds);
            }
        });
    }

    /**
     * Compares after truncating each value to int, so sub-pixel changes are ignored: 1920.7
     * against 1920.2 gives 1920 and 1920, which counts as equal and skips the repaint. The test is
     * symmetric, so swapping the argument pairs gives the same result.
     */
    private boolean isEqualsSizes(double windowWidth, double windowHeight, double fitWidth, double fitHeight){
        boolean equals = false;

        //Sizes are compared as whole pixels
        if((int)fitWidth == (int)windowWidth && (int)fitHeight == (int)windowHeight){
            equals = true;
        }

        return equals;
    }

    /**
     * On macOS or Unix other than Android the pane's own size is used, elsewhere the size of the
     * window that holds the pane. A pane not yet in a window gives (0, 0).
     */
    private PointFM getWindowSize(){
        double windowWidth = 0;
        double windowHeight = 0;

        if(OSValidator.getInstance().isMacOrUnixAndNotAndroid()) {
            windowWidth = getWidth();
            windowHeight = getHeight();
        }else {
            Window window = getJavaFxUtilsIV().getWindowByComponent(this);
            if (window != null) {
                windowWidth = window.getWidth();
                windowHeight = window.getHeight();
            }
        }

        return new PointFM(windowWidth, windowHeight);
    }

    protected ImageView createBackImageView() throws Throwable {
        ThreadType.checkNoVisualThread();

        ImageView imageView = new ImageView();
        imageView.setMouseTransparent(true );
        // With preserveRatio set, the view scales inside its fit box without distorting the image.
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        imageView.setPickOnBounds(true);

        ImageFtSource imageFtSource = createImageFromSkinOrDefaultAsSafe(getAppLogger(), pathToDefaultImageFromResources, relativePathFromSkin);
        Image bgImageSource = imageFtSource.getImage();
        this.imageSourceEnum = imageFtSource.getImageSource();

        // Starts as the native image size, but repaintMe overwrites it with each applied fit size.
        // Without an image it stays (0, 0).
        if (bgImageSource != null) {
            bgImageSourceSize = new PointFM(bgImageSource.getWidth(), bgImageSource.getHeight());
        }
        // A null image leaves the view empty, and later repaints start from a (0, 0) source size.
        imageView.setImage(bgImageSource);

        return imageView;
    }

    /**
     * Resolves the image in two guarded steps: a file under the skin folder wins, and the resource
     * path is tried only if no skin image was set. Each step has its own try, so an error while
     * loading the skin file is logged and the resource path is still tried. If both paths are
     * empty, or the skin file is missing and the resource path is empty, the result has no image
     * and source NOTHING. appLogger is only used when a step throws.
     */
    public static ImageFtSource createImageFromSkinOrDefaultAsSafe(IAppLogger appLogger, String pathToDefaultImageFromResources, String relativePathFromSkin){
        ImageFtSource imageFtSource = new ImageFtSource();
        imageFtSource.setImageSource(ImageSourceEnum.NOTHING);

        Image bgImageSource;

        try{
            if(!StringUtils.isEmpty(relativePathFromSkin)){
                File fullPathToImageFromSkin = new File(Config.getSkinFolder(), relativePathFromSkin);

                // A missing skin file is not an error: the source stays NOTHING and the resource
                // step runs.
                boolean exists = fullPathToImageFromSkin.exists();
                if(exists){
                    bgImageSource = new Image(fullPathToImageFromSkin.toURI().toURL()
                            .toExternalForm());
                    imageFtSource.setImage(bgImageSource);
                    imageFtSource.setImageSource(ImageSourceEnum.SKIN_FOLDER);
                }
            }
        }catch(Throwable ex){
            appLogger.logError(TAG, "", ex);
        }

        try{
            if(imageFtSource.getImageSource() == ImageSourceEnum.NOTHING) {
                if (!StringUtils.isEmpty(pathToDefaultImageFromResources)) {
                    bgImageSource = ResourceHelper.getInstance().getImageFromResourceByPath(
                            pathToDefaultImageFromResources);
                    // The image is set only after the resource load returns, so a load that throws
                    // leaves the source as NOTHING.
                    imageFtSource.setImage(bgImageSource);
                    imageFtSource.setImageSource(ImageSourceEnum.RESOURCES);
                }
            }
        }catch(Throwable ex){
            appLogger.logError(TAG, "", ex);
        }

        return imageFtSource;
    }

    /**
     * The listener does not repaint directly; it wraps repaintMe with the logger and hands it to
     * the visual updater provider as an event tagged with eventType. Nothing is queued while
     * bgImageView is still null.
     */
    protected void addEventToRepaint(VisualUpdaterEventType eventType){
        if(bgImageView != null){
            RunnableAsSafe runnableAsSafe = new RunnableAsSafe(getAppLogger(), () -> {
                repaintMe();
            });

            VisualUpdaterEvent event = new VisualUpdaterEvent(eventType, runnableAsSafe);

            getVisualUpdaterProvider().addEvent(event);
        }
    }

    /**
     * The size given to getSizeBiggerThanContainerSize is the native image size on the first
     * change and the last applied fit size after that.
     */
    public void repaintMe() throws Throwable {
        ThreadType.checkNoVisualThread();

        if(bgImageView != null) {
            PointFM windowSize = getWindowSize();

            //Size of the image that covers the whole window
            PointFM newBgImageSize = ImageUtilsAll.getInstance().getSizeBiggerThanContainerSize(
                                                windowSize.getX(), windowSize.getY(), bgImageSourceSize);

            boolean equals = isEqualsSizes(newBgImageSize.getX(), newBgImageSize.getY()
                                                    , bgImageView.getFitWidth(), bgImageView.getFitHeight());
            if(!equals){
                // The fit values are set on the main thread and the call waits for that; the new
                // size is stored afterwards as the base for the next computation.
                getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                    bgImageView.setFitWidth( newBgImageSize.getX());
                    bgImageView.setFitHeight(newBgImageSize.getY());
                });

                bgImageSourceSize = newBgImageSize;
            }
        }
    }

    protected ConvertUtils getConvertUtils(){
        return ConvertUtils.getInstance();
    }

    public ImageSourceEnum getImageSourceEnum(){
        return imageSourceEnum;
    }

    protected JavaFxUtilsIVWrapper getJavaFxUtilsIV(){
        return JavaFxUtilsIVWrapper.getInstance();
    }

    protected IAppLogger getAppLogger(){
        return appLogger;
    }

    /**
     * The provider is looked up through Provider on each call instead of being kept in a field.
     */
    protected VisualUpdaterProvider getVisualUpdaterProvider(){
        return Provider.getAppWrapper().getVisualUpdaterProvider();
    }
}
