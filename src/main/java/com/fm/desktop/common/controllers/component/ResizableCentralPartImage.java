/*
 * Shows an image with rounded corners in a mouse-transparent ScrollPane, stretched to the pane's
 * actual width and height without keeping its aspect ratio. At construction the image is rounded
 * at a 1 by 1 size, and every change of the pane's bounds then queues a repaint event with the
 * visual updater provider. repaintMe, run off the visual thread, loads the image again, rounds it
 * at the current size through roundImage and applies the fit on the main thread. Here the resource
 * image is loaded first and a skin-folder file, when it exists, replaces it.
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
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.StringUtils;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ResizableCentralPartImage extends ScrollPane {

    private static final String TAG = ResizableCentralPartImage.class.getName();
    /**
     * Fit size used until the first repaint, so the image starts at 1 by 1 pixels.
     */
    private static final double DEFAULT_FIT_WIDTH_HEIGHT = 1d;

    private String pathToDefaultImageFromResources;
    private String relativePathFromSkin;
    private IAppLogger appLogger;

    //Radius of the rounded image corners
    private double roundCornersPx = 0d;

    private volatile ImageView bgImageView = null;

    private ImageSourceEnum imageSourceEnum;

    /**
     * Must be called off the visual thread. The constructor has already loaded and rounded the
     * image before the stylesheet list is cleared and the CSS class is added.
     */
    public static ResizableCentralPartImage createInstance(IAppLogger appLogger
            , String pathToDefaultImageFromResources, String relativePathFromSkin
            , double roundCornersPx) throws Throwable{
        ThreadType.checkNoVisualThread();

        ResizableCentralPartImage resizableCentralPartImage = new ResizableCentralPartImage(appLogger
                                                , pathToDefaultImageFromResources, relativePathFromSkin
                                                                                        , roundCornersPx);

        resizableCentralPartImage.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/resizeableCentralPartImage.css");
        resizableCentralPartImage.getStyleClass().add("scroll-pane-cont-resizeable-central-part-image");

        resizableCentralPartImage.setMouseTransparent(true);

        return resizableCentralPartImage;
    }

    private ResizableCentralPartImage(IAppLogger appLogger, String pathToDefaultImageFromResources
                            ,String relativePathFromSkin, double roundCornersPx) throws Throwable{
        init(appLogger, pathToDefaultImageFromResources, relativePathFromSkin, roundCornersPx);
    }

    /**
     * Fields are set before createBackImageView, which reads the paths, the logger and the corner
     * radius. Repaint events are dropped until bgImageView is assigned.
     */
    protected void init(IAppLogger appLogger, String pathToDefaultImageFromResources
                        ,String relativePathFromSkin, double roundCornersPx) throws Throwable {
        ThreadType.checkNoVisualThread();

        this.appLogger = appLogger;
        this.pathToDefaultImageFromResources = pathToDefaultImageFromResources;
        this.relativePathFromSkin = relativePathFromSkin;
        // The same radius is passed for all four corners on every rounding.
        this.roundCornersPx = roundCornersPx;

        createSettingsForMe();

        bgImageView = createBackImageView();
        setContent(bgImageView);
    }

    protected void createSettingsForMe(){
        getJavaFxUtilsIV().applyFastSpeed(this);
        setMouseTransparent(true);

        // Every move or resize queues a repaint, and repaintMe has no size check, so each event
        // loads and rounds the image again.
        boundsInParentProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observableValue, Bounds parentSizeLast, Bounds parentSizeCur) {
                addEventToRepaint(VisualUpdaterEventType.resizableBackImage_changeBounds);
            }
        });
    }

    protected ImageView createBackImageView() throws Throwable {
        ThreadType.checkNoVisualThread();

        ImageView imageView = new ImageView();
        imageView.setMouseTransparent(true );
        // preserveRatio is off, so the image is stretched to both fit values independently.
        imageView.setPreserveRatio(false);
        imageView.setSmooth(true);
        imageView.setPickOnBounds(true);

        ImageFtSource imageFtSource = createImageFromSkinOrDefaultAsSafe(getAppLogger(), pathToDefaultImageFromResources
                                                                                                , relativePathFromSkin);
        Image bgImageSource = imageFtSource.getImage();

        // roundImage returns the view to use, so its result replaces the local view.
        imageView = getJavaFxUtilsIV().roundImage(imageView, bgImageSource, DEFAULT_FIT_WIDTH_HEIGHT, DEFAULT_FIT_WIDTH_HEIGHT
                ,roundCornersPx, roundCornersPx, roundCornersPx, roundCornersPx);

        imageView.setFitWidth(DEFAULT_FIT_WIDTH_HEIGHT);
        imageView.setFitHeight(DEFAULT_FIT_WIDTH_HEIGHT);

        imageSourceEnum = imageFtSource.getImageSource();

        return imageView;
    }

    /**
     * Loads the resource path first, then lets the skin file replace it when it exists. Both steps
     * share one try: if the resource load throws, the skin file is not tried, while a failure in
     * the skin step keeps the resource image already set. When neither path applies the source is
     * not set here and stays at the ImageFtSource default.
     */
    public static ImageFtSource createImageFromSkinOrDefaultAsSafe(IAppLogger appLogger, String pathToDefaultImageFromResources, String relativePathFromSkin){
        ImageFtSource imageFtSource = new ImageFtSource();

        try{
            Image bgImageSource = null;

            if(!StringUtils.isEmpty(pathToDefaultImageFromResources)) {
                bgImageSource = ResourceHelper.getInstance().getImageFromResourceByPath(
                        pathToDefaultImageFromResources);
                imageFtSource.setImage(bgImageSource);
                imageFtSource.setImageSource(ImageSourceEnum.RESOURCES);
            }

            if(!StringUtils.isEmpty(relativePathFromSkin)){
                File fullPathToImageFromSkin = new File(Config.getSkinFolder(), relativePathFromSkin);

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

        return imageFtSource;
    }

    /**
     * Queues repaintMe, wrapped with the logger, as an event tagged with eventType; nothing is
     * queued before bgImageView exists.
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
     * Reloads the image on every repaint, so a skin file that appears after construction is picked
     * up on the next bounds change, and imageSourceEnum is refreshed each time.
     */
    public void repaintMe() throws Throwable {
        ThreadType.checkNoVisualThread();

        if(bgImageView != null) {
            double width = getJavaFxUtilsIV().getActualWidth(this);
            double height = getJavaFxUtilsIV().getActualHeight(this);

            ImageFtSource imageFtSource = createImageFromSkinOrDefaultAsSafe(getAppLogger(), pathToDefaultImageFromResources
                                                                                                , relativePathFromSkin);
            Image bgImageSource = imageFtSource.getImage();
            this.imageSourceEnum = imageFtSource.getImageSource();

            // roundImage runs on the calling thread at the new size, and its result is stored back
            // in the field that the main-thread lambda below reads.
            bgImageView = getJavaFxUtilsIV().roundImage(bgImageView, bgImageSource
                                                        , width, height
                                                        , roundCornersPx, roundCornersPx
                                                        , roundCornersPx, roundCornersPx);

            // The call waits for the main thread to apply both fit values.
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                bgImageView.setFitWidth( width);
                bgImageView.setFitHeight(height);
            });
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

    protected VisualUpdaterProvider getVisualUpdaterProvider(){
        return Provider.getAppWrapper().getVisualUpdaterProvider();
    }
}
