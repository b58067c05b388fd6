/*
 * Draws a playlist picture as a fixed 60 by 60 Rectangle with rounded corners, filled with an
 * ImagePattern. A default image from resources fills it at creation and is the fallback for every
 * update method. The three update methods load an image from a cache path, a resource path or raw
 * bytes, scale it to exactly 60 by 60 and set the fill on the main thread, waiting for it. They
 * must be called off the visual thread.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.utils.CacheUtils;

import java.io.ByteArrayInputStream;

import javafx.scene.image.Image;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;

public class RoundedPlaylistPicture extends Rectangle {

    private static final String TAG = RoundedPlaylistPicture.class.getName();
    private static final String PLAYLIST_PICTURE_DEFAULT_PATH = "/app/assets/images/default_playlist_image.png";

    private static final double PICTURE_PANE_HEIGHT = 60;
    private static final double PICTURE_PANE_WIDTH = 60;
    private static final double PICTURE_ARC_WIDTH = 30;
    private static final double PICTURE_ARC_HEIGHT = 30;

    private ImagePattern playlistPictureDefault;

    public static RoundedPlaylistPicture createInstance() throws Throwable {
        return new RoundedPlaylistPicture();
    }

    private RoundedPlaylistPicture() throws Throwable{
        //Here we create a component with fixed width and height
        super(0d,0d, PICTURE_PANE_WIDTH, PICTURE_PANE_HEIGHT);

        init();
    }

    private void init() throws Throwable{
        ThreadType.checkNoVisualThread();

        createSettingsForMe();
    }

    protected void createSettingsForMe(){
        getJavaFxUtilsIV().applyFastSpeed(this);

        // An arc of 30 on a 60 px side makes each corner curve 15 px along each edge, leaving 30
        // px straight in the middle.
        setArcWidth(PICTURE_ARC_WIDTH);
        setArcHeight(PICTURE_ARC_HEIGHT);

        //Set a default image here
        playlistPictureDefault = new ImagePattern(new Image(PLAYLIST_PICTURE_DEFAULT_PATH
                , PICTURE_PANE_WIDTH, PICTURE_PANE_HEIGHT, false, false));

        // The default pattern is kept in a field so each update can fall back to it without
        // loading it again.
        setFill(playlistPictureDefault);
    }

    /**
     * Asks CacheUtils for the cached image path of playlistId under the file cache folder; an
     * empty path keeps the default picture.
     */
    public void updatePlaylistImageByPlaylistId(String playlistId) throws Throwable{
        ThreadType.checkNoVisualThread();

        String path = CacheUtils.getInstance().getCachedImagesAbsoluteFilePathForCSS(Config.getFileCacheFolder()
                , playlistId);

        // The holder starts with the default and carries the chosen pattern into the main-thread
        // lambda.
        Model<ImagePattern> imagePatternModel = new Model<ImagePattern>(playlistPictureDefault);

        if(!StringUtils.isEmpty(path)) {
            // Requested size 60 by 60 with preserveRatio and smooth both false, so the image is
            // stretched to the square and scaled without smoothing; the other update methods use
            // the same settings.
            imagePatternModel.setObject(new ImagePattern(new Image(path, PICTURE_PANE_WIDTH, PICTURE_PANE_HEIGHT, false, false)));
        }

        getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
            setFill(imagePatternModel.getObject());
        });
    }

    /**
     * A path without a URL scheme is looked up by Image on the classpath; an empty path falls back
     * to the default.
     */
    public void updatePlaylistImageByPathInResource(String pathToImageInResource) throws Throwable{
        ThreadType.checkNoVisualThread();

        Model<ImagePattern> imagePatternModel = new Model<ImagePattern>(playlistPictureDefault);

        if(!StringUtils.isEmpty(pathToImageInResource)) {
            imagePatternModel.setObject(new ImagePattern(new Image(pathToImageInResource, PICTURE_PANE_WIDTH, PICTURE_PANE_HEIGHT, false, false)));
        }

        getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
            setFill(imagePatternModel.getObject());
        });
    }

    public void updatePlaylistImageByBytes(byte[] imageAsBytes) throws Throwable{
        ThreadType.checkNoVisualThread();

        Model<ImagePattern> imagePatternModel = new Model<ImagePattern>(playlistPictureDefault);

        // Null bytes keep the default; otherwise the array is read through a stream with the same
        // 60 by 60 scaling.
        if(imageAsBytes != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imageAsBytes);
            imagePatternModel.setObject(new ImagePattern(new Image(byteArrayInputStream, PICTURE_PANE_WIDTH, PICTURE_PANE_HEIGHT, false, false)));
        }

        getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
            setFill(imagePatternModel.getObject());
        });
    }

    /**
     * Return the fixed size every picture is drawn at.
     */
    public static double getPicturePaneHeight(){
        return PICTURE_PANE_HEIGHT;
    }

    public static double getPicturePaneWidth(){
        return PICTURE_PANE_WIDTH;
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV(){
        return JavaFxUtilsIVWrapper.getInstance();
    }

    protected static ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    protected static IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }

    protected static ConvertUtils getConvertUtils(){
        return ConvertUtils.getInstance();
    }
}
