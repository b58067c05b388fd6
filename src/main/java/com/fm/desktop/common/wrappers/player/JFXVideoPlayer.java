/*
 * Plays video through JFXPlayerBase and shows it in a JavaFX MediaView placed inside a
 * VideoPlayerPane2023 layout. Once the base prepares a player, that player is attached to the view
 * on the main visual thread. A change of layout removes the old MediaView and builds a new one,
 * attaching the current player to it. Paths are turned into file URLs before playback, and fading
 * out just stops the shadow player.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.PrepareParams;
import com.fm.core.ViewContainer;
import com.fm.desktop.common.controllers.component.VideoPlayerPane2023;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

import java.io.File;
import java.net.MalformedURLException;

import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

public class JFXVideoPlayer extends JFXPlayerBase {

    /**
     * Replaced on each layout change, so getView always wraps the view made for the latest layout.
     */
    private volatile MediaView mediaView = new MediaView();
    private volatile VideoPlayerPane2023 layout;

    @Override
    protected String correctUrlIfNeed(final String url) {
        // The string is taken as a file path; for example "/tmp/a.mp4" becomes "file:/tmp/a.mp4",
        // and a relative path is resolved against the working directory.
        final File f = new File(url);
        String uriStr = null;
        try {
            uriStr = f.toURI().toURL().toString();
        } catch (final MalformedURLException e) {
            // The checked exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return uriStr;
    }

    @Override
    protected void onPrepared(final MediaPlayer mediaPlayerNew
            , final Model<RunnableWithParam<Boolean>> prepareCallbackModel
            , final PrepareParams params) throws Throwable {
        // Must run off the visual thread, since the view update below blocks until that thread
        // runs it.
        ThreadType.checkNoVisualThread();

        // The base runs first, so playerFtParam already holds the new player when it is attached
        // to the view.
        super.onPrepared(mediaPlayerNew, prepareCallbackModel, params);

        getVisualUtils().publishInMainThreadAsSafeWithWaiting(() -> {
            mediaView.setMediaPlayer(playerFtParam.getPlayer());
        });
    }

    @Override
    protected void internalFadeOut(long delay, long duration) {
        // no fading, just no shadow player
        stopShadowPlayer();
    }

    @Override
    public void setLayout(final ViewContainer.ViewGroup view) {
        VideoPlayerPane2023 newLayout = null;
        // Any other view type counts as no layout, so the current view is removed and the new one
        // is not placed anywhere.
        if (view != null && view.viewGroup != null && view.viewGroup instanceof VideoPlayerPane2023) {
            newLayout = (VideoPlayerPane2023) view.viewGroup;
        }
        // The same layout again changes nothing. Clearing has to come before reassigning, because
        // clearViewer removes the view from the layout still held in the field.
        if (newLayout != layout) {
            //we keep the order
            //first clear
            clearViewer();
            //second set
            layout = newLayout;
            //then create
            createViewer();
        }
    }

    @Override
    public void setNullForInnerParams() throws Throwable {
        ThreadType.checkNoVisualThread();
        // Detaches the player but keeps the MediaView in its layout.
        getVisualUtils().publishInMainThreadAsSafeWithWaiting(() -> mediaView.setMediaPlayer(null));
    }

    private void clearViewer() {
        mediaView.setMediaPlayer(null);
        mediaView = null;
        if (layout != null) {
            // This is still the old layout, since setLayout assigns the new one only after this
            // call.
            layout.removeMediaView();
        }
    }

    private void createViewer() {
        // Keeps the video's aspect ratio when the view is resized.
        mediaView = new MediaView();
        mediaView.setPreserveRatio(true);
        // A player already prepared is shown in the new view too.
        mediaView.setMediaPlayer(playerFtParam.getPlayer());
        if (layout != null) {
            layout.addMediaView(mediaView);
        }
    }

    @Override
    public ViewContainer.View getView() {
        // A new View wrapper is made on each call around whichever MediaView is current.
        return new ViewContainer.View(mediaView);
    }
}
