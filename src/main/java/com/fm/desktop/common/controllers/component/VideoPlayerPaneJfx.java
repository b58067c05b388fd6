/*
 * Shows a JavaFX MediaView inside a StackPane that fills this anchor pane, and keeps the view
 * sized to the scene. init builds and anchors the stack pane. addMediaView stores the view and
 * inserts it once; removeMediaView empties the stack pane and drops the reference. repaintMe and
 * startResize refuse the visual thread and hand all node work to
 * publishInMainThreadAsSafeWithWaiting. Both do nothing until the pane is in a scene and a media
 * view is attached.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaView;

public class VideoPlayerPaneJfx extends AnchorPane {
    private static final String TAG = VideoPlayerPaneJfx.class.getName();

    private static final double VBOX_CONT_ANCHOR = 0D;

    private volatile StackPane stackPaneCont = null;
    /**
     * Written by addMediaView on the caller's thread (even when the argument is null) and cleared
     * by removeMediaView inside a published block, hence volatile.
     */
    private volatile MediaView mediaView = null;


    public static VideoPlayerPaneJfx createInstance() throws Throwable {
        ThreadType.checkNoVisualThread();

        VideoPlayerPaneJfx videoPlayerPaneJfx = new VideoPlayerPaneJfx();
        videoPlayerPaneJfx.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/videoPlayerPaneJfx.css");
        videoPlayerPaneJfx.getStyleClass().add("root-pane-video-player-pane-jfx");
        return videoPlayerPaneJfx;
    }


    private VideoPlayerPaneJfx() throws Throwable {
        init();
    }


    protected void init() throws Throwable {
        ThreadType.checkNoVisualThread();

        createSettingsForMe();

        stackPaneCont =
                getJavaFxUtilsIV().overrideStyle(new StackPane(), "stack-pane-cont-video-player-pane-jfx");
        getChildren().add(stackPaneCont);

        getJavaFxUtilsIV().setAnchors(this, stackPaneCont,
                VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR);
    }


    /**
     * Sizes the media view to the scene first, pauses 200 ms, then reapplies CSS and lays out the
     * stack pane. For example, a 1280x720 scene gives fitWidth 1280 and fitHeight 720 before the
     * layout pass.
     */
    public void repaintMe() throws Throwable {
        ThreadType.checkNoVisualThread();

        Scene scene = stackPaneCont.getScene();
        if (scene != null && mediaView != null) {
            // setFitWidthHeightForMediaView checks for the visual thread, so it must run inside
            // this published block. The lambda reads the mediaView field when it runs, and a null
            // value there is skipped.
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() ->
                    setFitWidthHeightForMediaView(mediaView, scene));

            // short pause between resizing the media view and the relayout
            getThreadUtils().safeSleep(200L);

            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                stackPaneCont.applyCss();
                stackPaneCont.layout();
            });
        }
    }


    /**
     * Only relays out the stack pane; the media view keeps its current fit size until repaintMe
     * runs.
     */
    public void startResize() throws Throwable {
        ThreadType.checkNoVisualThread();

        Scene scene = stackPaneCont.getScene();
        if (scene != null && mediaView != null) {
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                stackPaneCont.applyCss();
                stackPaneCont.layout();
            });
        }
    }


    protected void setFitWidthHeightForMediaView(MediaView mediaViewLoc,
                                                 Scene scene) throws Throwable {
        ThreadType.checkVisualThread();

        // A null view or scene leaves the fit size unchanged. This covers addMediaView on a pane
        // that is not yet in a scene.
        if (mediaViewLoc != null && scene != null) {
            mediaViewLoc.setFitWidth(scene.getWidth());
            mediaViewLoc.setFitHeight(scene.getHeight());
        }

    }

    public void addMediaView(MediaView mediaViewNew) {
        mediaView = mediaViewNew;

        if (mediaView != null && stackPaneCont != null) {
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                // The contains check keeps repeated addMediaView calls with the same view from
                // adding it twice.
                boolean contains = stackPaneCont.getChildren().contains(mediaView);

                if (!contains) {
                    stackPaneCont.getChildren().add(mediaView);
                    // Uses this pane's own scene, so a view added before the pane is shown stays
                    // unsized until repaintMe.
                    setFitWidthHeightForMediaView(mediaView, getScene());
                }
            });
        }
    }


    public void removeMediaView() {
        // Clears every child of the stack pane. Since addMediaView is the only place children are
        // added, this leaves the stack pane empty.
        getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
            stackPaneCont.getChildren().clear();
            mediaView = null;
        });
    }


    protected void createSettingsForMe() {
        getJavaFxUtilsIV().applyFastSpeed(this);
    }

    protected VisualUpdaterProvider getVisualUpdaterProvider() {
        return Provider.getAppWrapper().getVisualUpdaterProvider();
    }
    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV() { return JavaFxUtilsIVWrapper.getInstance(); }
    protected static ThreadUtils getThreadUtils() {  return ThreadUtils.getInstance(); }
    protected IAppLogger getAppLogger() { return Provider.getAppLogger(); }
}
