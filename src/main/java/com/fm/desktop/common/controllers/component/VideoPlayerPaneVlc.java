/*
 * Shows VLC video frames in an ImageView that the VlcVideoPlayer uses as its render surface. The
 * ImageView sits in a StackPane, inside a mouse-transparent ScrollPane anchored to fill this pane.
 * Construction runs createSettingsForMe, which builds attachVideoSurfaceRunnable, before the
 * scroll pane, stack pane and image view are built. Resizing is a two-step cycle. First,
 * startResize turns off display updates on repaint events and relays out at once. Then repaintMe
 * posts the runnable through rxHandler with a 1000 ms delay. That runnable queues a
 * VisualUpdaterEvent, which relays out, fits the image view to the scroll pane and turns display
 * updates back on.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.core.VisualUpdaterEvent;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.core.enums.VlcVideoSurfaceEnableUpdDisplaySrc;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.wrappers.player.VlcVideoPlayer;
import com.fm.lib.app.Provider;
import com.fm.lib.player.PlayerProvider;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

public class VideoPlayerPaneVlc extends AnchorPane {
    private static final String TAG = VideoPlayerPaneVlc.class.getName();

    private static final double VBOX_CONT_ANCHOR = 0D;

    private ScrollPane scrollPane;
    private volatile StackPane stackPaneCont = null;
    /**
     * Render target handed to initVideoSurface; the repaint event reads it again when it runs.
     */
    protected volatile  ImageView imageViewForVideo;

    /**
     * Built once in createSettingsForMe and reused by every repaintMe. It reads scrollPane,
     * stackPaneCont and imageViewForVideo only when it runs, so it can be created before they
     * exist.
     */
    private Runnable attachVideoSurfaceRunnable = null;
    private RxHandler rxHandler = new RxHandler();

    public static VideoPlayerPaneVlc createInstance() throws Throwable {
        ThreadType.checkNoVisualThread();

        VideoPlayerPaneVlc videoPlayerPaneVlc = new VideoPlayerPaneVlc();
        videoPlayerPaneVlc.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/videoPlayerPaneVlc.css");
        videoPlayerPaneVlc.getStyleClass().add(
                "root-pane-video-player-pane-vlc");
        return videoPlayerPaneVlc;
    }


    private VideoPlayerPaneVlc() throws Throwable {
        init();
    }


    protected void init() throws Throwable {
        ThreadType.checkNoVisualThread();

        createSettingsForMe();

        scrollPane = createScrollPaneFtChilds();

        getChildren().add(scrollPane);
        getJavaFxUtilsIV().setAnchors(this, scrollPane,
                VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR);
    }


    /**
     * Builds the stack pane, and through it the image view and the player surface, before setting
     * it as the scroll pane's content. stackPaneCont is assigned here during init.
     */
    protected ScrollPane createScrollPaneFtChilds() throws Throwable {
        ThreadType.checkNoVisualThread();

        ScrollPane scrollPaneLoc =
                getJavaFxUtilsIV().overrideStyle(new ScrollPane(), "scroll-pane-cont-video-pane-vlc");

        // Mouse transparent, so that key events and clicks reach the elements behind the video
        scrollPaneLoc.setMouseTransparent(true);

        stackPaneCont = createStackPaneContFtChilds();
        scrollPaneLoc.setContent(stackPaneCont);

        return scrollPaneLoc;
    }


    protected StackPane createStackPaneContFtChilds() throws Throwable {
        ThreadType.checkNoVisualThread();

        StackPane stackPane =
                getJavaFxUtilsIV().overrideStyle(new StackPane(), "stack-pane-cont-video-player-pane-vlc");

        imageViewForVideo = createImageViewForVideo();

        stackPane.getChildren().add(imageViewForVideo);

        return stackPane;
    }


    /**
     * With preserveRatio, later fitWidth/fitHeight values act as a bounding box. For example, a
     * 1600x900 scroll pane and a 4:3 video give a 1200x900 image.
     */
    protected ImageView createImageViewForVideo() throws Throwable {
        ThreadType.checkNoVisualThread();

        ImageView imageView = new ImageView();

        imageView.setPreserveRatio(true);

        // the VLC player renders its video into this image view
        getVlcVideoPlayer().initVideoSurface(imageView);

        return imageView;
    }


    /**
     * Calls preparePlayer(1) on every use and throws if the result is not a VlcVideoPlayer.
     * Because createImageViewForVideo calls it, construction fails in that case too.
     */
    protected VlcVideoPlayer getVlcVideoPlayer() throws Throwable {
        ThreadType.checkNoVisualThread();

        PlayerInterfaces.Player createdPlayer =
                getPlayerProvider().preparePlayer(1);

        VlcVideoPlayer vlcVideoPlayer = null;
        if (createdPlayer instanceof VlcVideoPlayer) {
            vlcVideoPlayer = (VlcVideoPlayer)createdPlayer;
        } else {
            throw new Exception(
                    "VlcVideoPlayer was not created! Something wrong...");
        }

        return vlcVideoPlayer;
    }


    protected PlayerProvider getPlayerProvider() {
        return PlayerProvider.getInstance();
    }


    /**
     * Calls removeCallbacks(null) on rxHandler, then posts attachVideoSurfaceRunnable to run after
     * 1000 ms. Within this class, display updates turned off by startResize come back on only when
     * that runnable's queued event runs.
     */
    public void repaintMe() throws Throwable {
        ThreadType.checkNoVisualThread();

        rxHandler.removeCallbacks(null);
        rxHandler.postDelayed(attachVideoSurfaceRunnable, 1000L);
    }

    /**
     * Turns off display updates on repaint events, tagged with startResize as the source, then
     * relays out the stack pane. The matching re-enable happens in the runnable that repaintMe
     * schedules.
     */
    public void startResize() throws Throwable {
        ThreadType.checkNoVisualThread();

        getVlcVideoPlayer().setEnableUpdateDisplayWhenRepaintEvents(
                false,
                VlcVideoSurfaceEnableUpdDisplaySrc.VideoPlayerPaneVlc_startResize);

        repaintStackPaneInAnyThread();
    }


    protected Runnable createAttachVideoSurfaceRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Requires the visual thread. If this check, or anything before addEvent,
                    // throws, the catch logs it with an empty message and no event is queued.
                    ThreadType.checkVisualThread();

                    // This body does not run here; it is wrapped in RunnableAsSafe with the app
                    // logger and carried by the event handed to the VisualUpdaterProvider.
                    RunnableAsSafe runnableAsSafe = new RunnableAsSafe(getAppLogger(), () -> {
                        repaintStackPaneInAnyThread();

                        if (imageViewForVideo != null) {
                            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                                // Fits the image to the scroll pane's current size; because the
                                // ratio is preserved, the smaller of the two scales decides the
                                // drawn size.
                                imageViewForVideo.setFitWidth(scrollPane.getWidth());
                                imageViewForVideo.setFitHeight(scrollPane.getHeight());
                            });
                        }

                        // Re-enables the display updates that startResize turned off, tagged with
                        // this runnable as the source.
                        getVlcVideoPlayer().setEnableUpdateDisplayWhenRepaintEvents(
                                true,
                                VlcVideoSurfaceEnableUpdDisplaySrc.VideoPlayerPaneVlc_createAttachVideoSurfaceRunnable);
                    });
                    VisualUpdaterEvent event = new VisualUpdaterEvent();
                    event.setRunnableAsSafe(runnableAsSafe);
                    event.setEventType(VisualUpdaterEventType.vlcVideoPlayer_videoPlayer_onRepaint);

                    getVisualUpdaterProvider().addEvent(event);
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "", ex);
                }
            }
        };
    }


    /**
     * Reapplies CSS and lays out the stack pane, then passes the scroll pane's bounds-in-parent
     * width and height to applySizeForMinPrefMax for the stack pane. Nothing happens while
     * stackPaneCont is null.
     */
    protected void repaintStackPaneInAnyThread() {
        if (stackPaneCont != null) {
            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                stackPaneCont.applyCss();
                stackPaneCont.layout();

                getJavaFxUtilsIV().applySizeForMinPrefMax(
                        stackPaneCont,
                        scrollPane.getBoundsInParent().getWidth(),
                        scrollPane.getBoundsInParent().getHeight()
                );
            });
        }
    }


    public void setEnableUpdateDisplayOfMainStageState(boolean enableToUpdDisplay)
                                                                                throws Throwable {
        ThreadType.checkNoVisualThread();

        getVlcVideoPlayer().
                setEnableUpdateDisplayOfMainStageState(
                        enableToUpdDisplay);
    }

    /**
     * Forwards the interval unchanged to the player from getVlcVideoPlayer; no range check is done
     * here.
     */
    public void setActualFrameIntervalForVlcVideoPlayer(long actualFrameIntervalNew)
                                                                                    throws Throwable {
        ThreadType.checkNoVisualThread();

        getVlcVideoPlayer().
                setActualFrameInterval(actualFrameIntervalNew);
    }


    protected void createSettingsForMe() {
        getJavaFxUtilsIV().applyFastSpeed(this);
        // Creating the runnable here, ahead of the scroll pane in init, means it already exists
        // when repaintMe first posts it.
        attachVideoSurfaceRunnable = createAttachVideoSurfaceRunnable();
    }


    protected VisualUpdaterProvider getVisualUpdaterProvider() {
        return Provider.getAppWrapper().getVisualUpdaterProvider();
    }
    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV() { return JavaFxUtilsIVWrapper.getInstance(); }
    protected static ThreadUtils getThreadUtils() {  return ThreadUtils.getInstance(); }
    protected IAppLogger getAppLogger() { return Provider.getAppLogger(); }
}
