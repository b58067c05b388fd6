/*
 * Hosts one video surface that fills this anchor pane and forwards repaint, resize and playback
 * settings to it. init reads VideoPlayerTypeInWin from BuildConfigHelper:
 * VLC_VIDEO_PLAYER_SEPAR_THREADS and JFX_VIDEO_PLAYER both build a VideoPlayerPaneJfx,
 * VLC_VIDEO_PLAYER_IN_SERVER_PROCESS builds a VideoPlayerPaneVlc, and any other value builds
 * neither. At most one of the two child fields is set, so each public method delegates to the one
 * present and otherwise does nothing. Media-view calls reach only the JFX pane, and frame-interval
 * or display-state calls reach only the VLC pane. Instances come from createInstance, which must
 * be called off the visual thread.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.VideoPlayerTypeInWin;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import javafx.scene.layout.AnchorPane;
import javafx.scene.media.MediaView;

public class VideoPlayerPane2023 extends AnchorPane {
    private static final String TAG = VideoPlayerPane2023.class.getName();

    /**
     * Zero anchors on all four sides stretch the chosen child to this pane's full size.
     */
    private static final double VBOX_CONT_ANCHOR = 0D;

    private VideoPlayerPaneJfx videoPlayerPaneJfx = null;
    private VideoPlayerPaneVlc videoPlayerPaneVlc = null;


    /**
     * The constructor already builds the child in init; this then clears the pane's own
     * stylesheets, registers the stylesheet path with StyleController and adds the root style
     * class.
     */
    public static VideoPlayerPane2023 createInstance() throws Throwable {
        ThreadType.checkNoVisualThread();

        VideoPlayerPane2023 videoPlayerPane2023 = new VideoPlayerPane2023();
        videoPlayerPane2023.getStylesheets().clear();
        StyleController.getInstance().addNewStyleClass("/app/styles/videoPlayerPane2023.css");
        videoPlayerPane2023.getStyleClass().add(
                "root-pane-video-player-pane");
        return videoPlayerPane2023;
    }


    private VideoPlayerPane2023() throws Throwable {
        init();
    }


    /**
     * Settings are applied before the type switch. The child factories also call
     * checkNoVisualThread, so the whole chain has to start on a worker thread.
     */
    protected void init() throws Throwable {
        ThreadType.checkNoVisualThread();

        createSettingsForMe();

        VideoPlayerTypeInWin videoPlayerTypeInWin =
                BuildConfigHelper.getInstance().getVideoPlayerTypeInWin();
        // The separate-threads VLC mode and the JFX mode both get the MediaView pane here; only
        // the in-server-process mode uses the VLC image pane.
        if (videoPlayerTypeInWin == VideoPlayerTypeInWin.VLC_VIDEO_PLAYER_SEPAR_THREADS) {
            videoPlayerPaneJfx = createVideoPlayerPaneJfxAndAddToChilds();
        } else if (videoPlayerTypeInWin == VideoPlayerTypeInWin.JFX_VIDEO_PLAYER) {
            videoPlayerPaneJfx = createVideoPlayerPaneJfxAndAddToChilds();
        } else if (videoPlayerTypeInWin == VideoPlayerTypeInWin.VLC_VIDEO_PLAYER_IN_SERVER_PROCESS){
            videoPlayerPaneVlc = VideoPlayerPaneVlc.createInstance();

            getChildren().add(videoPlayerPaneVlc);
            getJavaFxUtilsIV().setAnchors(this, videoPlayerPaneVlc,
                    VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR);
        }
    }


    /**
     * Creates the JFX child, adds it and anchors it at 0 on every side, then returns it so init
     * can store it in videoPlayerPaneJfx.
     */
    protected VideoPlayerPaneJfx createVideoPlayerPaneJfxAndAddToChilds() throws Throwable {
        ThreadType.checkNoVisualThread();

        VideoPlayerPaneJfx videoPlayerPaneJfxLoc = VideoPlayerPaneJfx.createInstance();

        getChildren().add(videoPlayerPaneJfxLoc);
        getJavaFxUtilsIV().setAnchors(this, videoPlayerPaneJfxLoc,
                VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR, VBOX_CONT_ANCHOR);

        return videoPlayerPaneJfxLoc;
    }


    /**
     * Must run off the visual thread, because the JFX child sleeps 200 ms inside its repaintMe.
     * The VLC child only schedules a delayed repaint.
     */
    public void repaintMe() throws Throwable {
        ThreadType.checkNoVisualThread();

        if (videoPlayerPaneJfx != null) {
            videoPlayerPaneJfx.repaintMe();
        }

        if (videoPlayerPaneVlc != null) {
            videoPlayerPaneVlc.repaintMe();
        }
    }


    public void startResize() throws Throwable {
        ThreadType.checkNoVisualThread();

        if (videoPlayerPaneJfx != null) {
            videoPlayerPaneJfx.startResize();
        }

        if (videoPlayerPaneVlc != null) {
            videoPlayerPaneVlc.startResize();
        }
    }

    /**
     * Unlike most delegators here, this has no thread check. It is a no-op in the VLC mode,
     * because only the JFX child accepts a MediaView.
     */
    public void addMediaView(MediaView mediaViewNew) {
        if (videoPlayerPaneJfx != null) {
            videoPlayerPaneJfx.addMediaView(mediaViewNew);
        }
    }


    public void removeMediaView() {
        if (videoPlayerPaneJfx != null) {
            videoPlayerPaneJfx.removeMediaView();
        }
    }


    /**
     * Only the VLC child uses this flag; in both JFX modes the call has no effect.
     */
    public void setEnableUpdateDisplayOfMainStageState(boolean enableToUpdDisplay) throws Throwable {
        ThreadType.checkNoVisualThread();

        if (videoPlayerPaneVlc != null) {
            videoPlayerPaneVlc.setEnableUpdateDisplayOfMainStageState(enableToUpdDisplay);
        }
    }


    public void setActualFrameIntervalForVlcVideoPlayer(long actualFrameIntervalNew)
                                                                                    throws Throwable {
        ThreadType.checkNoVisualThread();

        if (videoPlayerPaneVlc != null) {
            videoPlayerPaneVlc.setActualFrameIntervalForVlcVideoPlayer(actualFrameIntervalNew);
        }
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
