/*
 * Tests the JavaFX video player and the VideoPlayerPane2023 pane that shows its MediaView. The
 * first test shows the pane in the main stage and prepares a three-second ffmpeg mp4 with
 * autoplay. It follows the MediaView up its parents to the JavaFX pane, then waits for playback
 * and for the state change to reach the recorder. Finally it swaps in a new layout and expects the
 * same MediaPlayer to be reused. The second test adds a bare MediaView to a shown pane and checks
 * that startResize leaves its fit size alone.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.ViewContainer;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.controllers.component.VideoPlayerPane2023;
import com.fm.desktop.common.controllers.component.VideoPlayerPaneJfx;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import static com.fm.desktop.common.wrappers.player.TestMedia.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * E1: the JavaFX video player plays a local video in the JavaFX video pane and reports its state.
 * E3: a resize of the video pane reaches its child pane as a resize, not as a repaint.
 */
class VideoPlayerTest {

    @Test
    void playsLocalVideoInTheJfxPane(@TempDir File dir) throws Throwable {
        // Each test starts its own caller; all scene work below goes through onFx so it runs on
        // the JavaFX thread.
        TestCaller caller = TestCaller.start(true);
        caller.registerMain();
        File video = mp4(dir, "v.mp4", 3);
        VideoPlayerPane2023 pane = VideoPlayerPane2023.createInstance();
        TestCaller.onFx(() -> {
            caller.mainStage.setScene(new Scene(pane, 400, 300));
            caller.mainStage.show();
            return null;
        });
        VideoPlayer player = new VideoPlayer();
        List<Boolean> done = new CopyOnWriteArrayList<>();
        try {
            player.setListener(caller.recorder(PlayerInterfaces.PlayerListener.class));
            player.setAutoPlay(true);
            player.setLayout(new ViewContainer.ViewGroup(pane));
            player.prepareWithParams(params(video.getAbsolutePath(), 3000), done::add);

            // Preparation has completed with true by the time prepareWithParams returns.
            assertEquals(List.of(true), done);
            MediaView view = (MediaView) player.getView().view;
            assertTrue(TestCaller.onFx(() -> {
                Parent p = view.getParent();
                // Walks up from the view until it reaches a VideoPlayerPaneJfx or runs out of
                // parents; that pane must sit directly inside the pane placed in the scene.
                while (p != null && !(p instanceof VideoPlayerPaneJfx)) {
                    p = p.getParent();
                }
                return p != null && p.getParent() == pane;
            }), "the MediaView is shown in the JavaFX video pane");
            // The status is read on the JavaFX thread, and getMediaPlayer is checked for null
            // first because the view may not have a player yet.
            waitFor("the view's player to play", () -> TestCaller.onFx(() ->
                    view.getMediaPlayer() != null && view.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING));
            assertTrue(caller.calls.contains("MainView.setBlackBgOfVideo()"));
            waitFor("a state change to the listener", () -> caller.calls.stream()
                    .anyMatch(c -> c.startsWith("PlayerListener.onPlayerChangeState[STATE_PLAYING")));

            // The player before the layout change, kept so it can be compared by identity
            // afterwards.
            MediaPlayer playing = TestCaller.onFx(view::getMediaPlayer);
            player.setLayout(new ViewContainer.ViewGroup(VideoPlayerPane2023.createInstance())); // the layout changes while playing
            MediaView newView = (MediaView) player.getView().view;
            assertSame(playing, TestCaller.onFx(newView::getMediaPlayer), "the new view shows the playing video");
        } finally {
            // The player is released and the stage hidden even when an assertion fails.
            player.release();
            TestCaller.onFx(() -> {
                caller.mainStage.hide();
                return null;
            });
        }
    }

    @Test
    void startResizeOnlyRelayoutsThePane() throws Throwable {
        TestCaller caller = TestCaller.start(true);
        caller.registerMain();
        VideoPlayerPane2023 pane = VideoPlayerPane2023.createInstance();
        MediaView view = new MediaView();
        TestCaller.onFx(() -> {
            caller.mainStage.setScene(new Scene(pane, 400, 300));
            caller.mainStage.show();
            return null;
        });
        pane.addMediaView(view);
        TestCaller.onFx(() -> {
            // Once the pane is shown in a 400x300 scene and holds the view, the fit size matches
            // the scene size.
            assertEquals(List.of(400.0, 300.0), List.of(view.getFitWidth(), view.getFitHeight()));
            // A marker width: if startResize refitted the view, this 10 would be overwritten.
            view.setFitWidth(10);
            return null;
        });

        pane.startResize();
        assertEquals(10.0, TestCaller.onFx(view::getFitWidth), "the fit size waits for the repaint after the resize");
        TestCaller.onFx(() -> {
            caller.mainStage.hide();
            return null;
        });
    }
}
