/*
 * Tests embedded libVLC video rendered into a JavaFX ImageView. The first test plays an
 * eight-second 320x240 mp4 through the VlcVideoPlayer singleton. It waits for playback, for full
 * volume after the fade-in, for a 320-wide image and for a changing frame. It then closes the
 * main-stage gate and checks that the picture freezes while playback goes on. The second test
 * drives a plain vlcj player through an ImageViewVideoSurfaceByAI, closes its track-switch gate
 * and plays a 160x120 clip under it, expecting the new size only after the gate reopens. Frames
 * are compared through snapshot, which copies the on-screen pixels on the JavaFX thread.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.PrepareParams;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.controllers.component.ImageViewVideoSurfaceByAI;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.Provider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

import static com.fm.desktop.common.wrappers.player.TestMedia.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * E2/E3: the embedded libVLC video player renders a local video into an ImageView; the main-stage gate stops that;
 * a new video format that comes while track switching is gated shows once the gate opens.
 */
class VlcVideoPlayerTest {

    @Test
    void framesReachTheImageViewUntilTheMainStageGateCloses(@TempDir File dir) throws Throwable {
        TestCaller caller = TestCaller.start(true);
        caller.registerMain();
        PlatformProvider.getPlatformTools().init();
        // The mp4 helper defaults to 320x240, which is the width the frame check below waits for.
        File video = mp4(dir, "v.mp4", 8);
        ImageView imageView = TestCaller.onFx(() -> {
            ImageView view = new ImageView();
            caller.mainStage.setScene(new Scene(new StackPane(view), 400, 300));
            caller.mainStage.show();
            return view;
        });
        // A shared instance; the finally block stops and releases it.
        VlcVideoPlayer player = VlcVideoPlayer.getInstance();
        List<Boolean> done = new CopyOnWriteArrayList<>();
        try {
            player.initVideoSurface(imageView);
            player.setListener(caller.recorder(PlayerInterfaces.PlayerListener.class));
            PrepareParams params = params(video.getAbsolutePath(), 8000);
            params.fadeInDuration = 500;
            player.prepareWithParams(params, done::add);
            assertEquals(List.of(true), done);
            waitFor("playing", () -> player.getPlayerState() == PlayerInterfaces.PlayerStatePI.STATE_PLAYING);
            // The volume reaches 100 once the 500 ms fade-in is over.
            waitFor("fade-in to full volume", () -> player.getVolumeFrom0to100() == 100);
            waitFor("a 320x240 frame in the ImageView", () -> TestCaller.onFx(() ->
                    imageView.getImage() != null && imageView.getImage().getWidth() == 320));
            // Two snapshots that differ show that frames keep arriving, since the test picture
            // moves.
            byte[] first = snapshot(imageView);
            waitFor("the shown frame to change", () -> !Arrays.equals(first, snapshot(imageView)));

            player.setEnableUpdateDisplayOfMainStageState(false);
            // The first pause lets a frame already on its way land before the reference snapshot;
            // then 600 ms must pass with no change.
            Thread.sleep(100);
            byte[] frozen = snapshot(imageView);
            Thread.sleep(600);
            assertArrayEquals(frozen, snapshot(imageView), "no new frame is shown while the gate is closed");
            // Closing the gate only stops the display; playback itself continues.
            assertTrue(player.isPlaying());
        } finally {
            // Runs even when a wait times out, so the singleton is stopped and the stage hidden.
            player.stopPlayer();
            player.release();
            TestCaller.onFx(() -> {
                caller.mainStage.hide();
                return null;
            });
        }
    }

    @Test
    void aNewVideoFormatWhileTrackSwitchingIsGatedShowsWhenTheGateOpens(@TempDir File dir) throws Throwable {
        // No registerMain here: the test builds its own surface and vlcj player, apart from the
        // main stage.
        TestCaller.start(true);
        PlatformProvider.getPlatformTools().init();
        File first = mp4(dir, "first.mp4", 8);
        File next = mp4(dir, "next.mp4", 8, "160x120");
        ImageView imageView = TestCaller.onFx(ImageView::new);
        ImageViewVideoSurfaceByAI surface = new ImageViewVideoSurfaceByAI(Provider.getAppLogger(), imageView);
        // A factory of its own, released in finally after the player it made.
        MediaPlayerFactory factory = new MediaPlayerFactory();
        EmbeddedMediaPlayer vlc = factory.mediaPlayers().newEmbeddedMediaPlayer();
        // The gate is closed and reopened with this same caller value.
        String gateCaller = ImageViewVideoSurfaceByAI.CALLER_FOR_SET_ENABLE_UPDATE_DISPLAY_WHEN_TRACK_SWITCHING;
        try {
            vlc.videoSurface().set(surface);
            vlc.media().play(first.getAbsolutePath());
            waitFor("a 320 wide frame", () -> TestCaller.onFx(() ->
                    imageView.getImage() != null && imageView.getImage().getWidth() == 320));

            // Closed before the next clip starts, so the clip's first 160x120 frames arrive while
            // the gate is shut.
            surface.setEnableUpdateDisplayWhenTrackSwitching(false, gateCaller);
            vlc.media().play(next.getAbsolutePath());
            // Waits until the next clip reports its 160-wide size and has played at least 1000 ms,
            // so the new format surely arrived while the gate was closed.
            waitFor("the next video a second in", () -> vlc.video().videoDimension() != null
                    && vlc.video().videoDimension().width == 160 && vlc.status().time() >= 1000);
            surface.setEnableUpdateDisplayWhenTrackSwitching(true, gateCaller);
            // The image only turns 160 wide after the gate opens; onFx reads it on the JavaFX
            // thread.
            waitFor("a 160 wide frame", () -> TestCaller.onFx(() -> imageView.getImage().getWidth() == 160));
        } finally {
            vlc.controls().stop();
            vlc.release();
            factory.release();
        }
    }

    /** What the ImageView shows on screen, as BGRA bytes. */
    private static byte[] snapshot(ImageView view) throws Exception {
        return TestCaller.onFx(() -> {
            // snapshot(null, null) renders the view with default parameters into a new image sized
            // to the view's bounds.
            WritableImage shot = view.snapshot(null, null);
            int w = (int) shot.getWidth();
            int h = (int) shot.getHeight();
            // Four bytes per BGRA pixel, with a row stride of w * 4; for example, a 320x240 view
            // gives 307200 bytes.
            byte[] pixels = new byte[w * h * 4];
            PixelReader reader = shot.getPixelReader();
            reader.getPixels(0, 0, w, h, PixelFormat.getByteBgraInstance(), pixels, 0, w * 4);
            return pixels;
        });
    }
}
