/*
 * Shows frames decoded by a vlcj MediaPlayer in a JavaFX ImageView without copying pixels. The
 * inner callback surface is attached to the player. When VLC reports the frame size, an RV32
 * format is requested. When VLC allocates its native buffer, that buffer is wrapped on the FX
 * thread into a PixelBuffer-backed WritableImage, which is then put into the ImageView. Because
 * the render callback does nothing, the AnimationTimer started in the constructor is what makes
 * new frames visible: on each pulse it calls updateBuffer, but no more often than
 * actualFrameIntervalNs allows. Three AtomicBoolean gates must all be true for the timer to set
 * the image or push frames, and every gate setter restarts the frame interval.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.core.enums.UpdImageIntoImageViewVlcPlayerSrc;
import com.fm.core.enums.VlcVideoSurfaceEnableUpdDisplaySrc;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.libcore4all.core.CyclicLongSequence;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.ThreadUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.AnimationTimer;
import javafx.event.ActionEvent;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;

import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface;
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurface;
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat;

public class ImageViewVideoSurfaceByAI extends VideoSurface {


    private static final String TAG = ImageViewVideoSurfaceByAI.class.getName();


    /**
     * setEnableUpdateDisplayWhenTrackSwitching checks its caller argument against this string
     * before it changes the gate.
     */
    public static final String CALLER_FOR_SET_ENABLE_UPDATE_DISPLAY_WHEN_TRACK_SWITCHING =
            "fixVolumeFromPrevTrack";

    // */ Настройка асинхронности + динамический контроль FPS VLC video
    private static final long ENABLE_UPDATE_DISPLAY_DEBUG_INTERVAL_MS = 2_000; //2sec

    /**
     * Frame time of the last updateBuffer call, in System.nanoTime units. The timer pushes a frame
     * only once the current pulse time is at least actualFrameIntervalNs past this value, and each
     * gate setter resets it to now so the wait starts over.
     */
    private final AtomicLong lastFrameTimestampNs = new AtomicLong(System.nanoTime());
    /**
     * 33,333,333 ns is 1/30 s; this is the starting value of actualFrameIntervalNs.
     */
    public static final long FRAME_INTERVAL_NANOS = 33_333_333; // 30 fps (1 / 30 сек)
    /**
     * 40,000,000 ns is 1/25 s.
     */
    private static final long FRAME_INTERVAL_AS_JFX_VIDEO_PLAYER_NANOS = 40_000_000; // 25FPS
    /**
     * 75,000,000 ns between pushes gives about 13.3 frames per second.
     */
    public static final long FRAME_INTERVAL_SLOW_NANOS = 75_000_000; // 10-15 fps (min to see)

    /** 3sec */
    private static final long ALERTS_IN_ANIM_TIMER_INTERVAL_NANOS = 3_000_000_000L;
    /**
     * Minimum gap between frame pushes, read on each timer pulse and changed through
     * setActualFrameIntervalNs. Example: with pulses every 16.7 ms and the 30 fps value, a pulse
     * 16.7 ms after the last push is skipped and the next one, 33.4 ms after, pushes.
     */
    private final AtomicLong actualFrameIntervalNs = new AtomicLong(FRAME_INTERVAL_NANOS);
    private volatile AtomicLong skippedFrames = new AtomicLong(0);
    private final AtomicLong lastSleepTimestampNs = new AtomicLong(System.nanoTime()); // Timestamp последнего рендера

    // <<* Настройка асинхронности + динамический контроль FPS VLC video

    private final ImageView imageView;
    private final IAppLogger appLogger;
    private final PixelBufferBufferFormatCallback bufferFormatCallback;
    private final PixelBufferRenderCallback renderCallback;
    private final PixelBufferVideoSurface videoSurface;

    /**
     * The image is built from the pixel buffer, so both refer to the same VLC native buffer; both
     * stay null until VLC first allocates buffers.
     */
    private final AtomicReference<PixelBuffer<ByteBuffer>> atomicRefPixelBuffer = new AtomicReference<>(null);
    private final AtomicReference<WritableImage> atomicRefWritableImage = new AtomicReference<>(null);

    // Сколько раз нужно обновить изображение и сколько раз оно реально обновлено
    private final CyclicLongSequence needUpdateImageCount = new CyclicLongSequence();
    /**
     * Value of needUpdateImageCount that was last put into the ImageView; any difference from it
     * means a newer WritableImage is waiting to be shown.
     */
    private final AtomicLong realUpdateImageCount = new AtomicLong(0);

    /**
     * One of the three gates combined in isEnableToUpdateSummary. While any gate is false, the
     * timer neither sets the image nor pushes frames, but allocatedBuffers still wraps new
     * buffers.
     */
    private final AtomicBoolean enableUpdateDisplayWhenRepaintEvents = new AtomicBoolean(true);
    private final AtomicBoolean enableUpdateDisplayWhenTrackSwitching = new AtomicBoolean(true);

    /** Разрешение обновления видео в зависимости от состояния главного окна. */
    private final AtomicBoolean enableUpdateDisplayOfMainStageState = new AtomicBoolean(true);


    /**
     * Drives both the image swap and the frame pushes; JavaFX calls handle once per pulse on the
     * FX thread.
     */
    private volatile AnimationTimer animationTimer = null;

    private final boolean enableToDebugForEnableUpdateDisplay = false;
    private final AtomicLong enableUpdateDisplayLastTimeDebugMs = new AtomicLong(0); // 0 = не отображалось

    /**
     * Время (i.e. {@link System#nanoTime()}) последнего
     * вывода информационного сообщения в {@link AnimationTimer}.*/
    private final AtomicLong lastDebugAlertMsgTimeInAnimationTimerNs = new AtomicLong(0);

    public ImageViewVideoSurfaceByAI(IAppLogger appLogger,
            ImageView imageView) {
        super(VideoSurfaceAdapters.getVideoSurfaceAdapter());

        this.imageView = imageView;
        this.appLogger = appLogger;

        // Both callbacks must exist before PixelBufferVideoSurface is built two lines below,
        // because its constructor reads these fields; swapping the order would hand null callbacks
        // to vlcj.
        this.bufferFormatCallback = new PixelBufferBufferFormatCallback();
        this.renderCallback = new PixelBufferRenderCallback();
        this.videoSurface = new PixelBufferVideoSurface();


        String actualFrameIntervalNsAsStr = getConvertUtils()
                .convertNanosToFineStr(actualFrameIntervalNs.get());
        String message =
                "ImageViewVideoSurfaceByAI constructor:"
                + String.format("\n enableToDebugForEnableUpdateDisplay = %s",
                        enableToDebugForEnableUpdateDisplay)
                + String.format("\n actualFrameIntervalNs = %s ns",
                        actualFrameIntervalNsAsStr);
        getAppLogger().infoForSpamLog(TAG, message, null);


        this.animationTimer = new AnimationTimer() {
            @Override
            public void handle(long currTimeNs) {
                boolean enableToUpdSummary = isEnableToUpdateSummary();
                if (enableToUpdSummary) {

                    // Shows a WritableImage that allocatedBuffers created while the gates were
                    // closed, once they open again.
                    updateImageIntoImageViewIfNeed(UpdImageIntoImageViewVlcPlayerSrc
                            .ImageViewVideoSurfaceByAI_animationTimer);

                    // Управление скоростью воспроизведения (FPS)
                    PixelBuffer<ByteBuffer> pixelBuffer = atomicRefPixelBuffer.get();
                    if (pixelBuffer != null) {
                        long intervalToUpdateNs = actualFrameIntervalNs.get();
                        long diffNs = currTimeNs - lastFrameTimestampNs.get();
                        if (diffNs >= intervalToUpdateNs) {
                            // Returning null from the callback marks the whole buffer dirty, so
                            // JavaFX re-reads all the pixels VLC has written into the shared
                            // native buffer.
                            pixelBuffer.updateBuffer(pb -> null);

                            lastFrameTimestampNs.set(currTimeNs);
                        }
                    }
                } else {
                    // While the gates are closed, the message is printed at most once every 3 s.
                    long diffNs = currTimeNs - lastDebugAlertMsgTimeInAnimationTimerNs.get();

                    //ограничение 3sec
                    if (diffNs >= ALERTS_IN_ANIM_TIMER_INTERVAL_NANOS) {
                        String message = "Video is not showing, because \n enableToUpdSummary == FALSE";
                        System.out.println(message);
                        lastDebugAlertMsgTimeInAnimationTimerNs.set(currTimeNs);
                    }
                }
            }
        };
        this.animationTimer.start();
    }

    /**
     * Hands the inner callback surface to the player, which then reports the frame size and
     * buffers through the callbacks below.
     */
    public void attach(MediaPlayer mediaPlayer) {
        this.videoSurface.attach(mediaPlayer);
    }

    /**
     * Changing any gate resets both timestamps to now, so the first push after reopening waits a
     * full actualFrameIntervalNs.
     */
    public void setEnableUpdateDisplayWhenRepaintEvents(
            boolean enableUpdateDisplay,
            VlcVideoSurfaceEnableUpdDisplaySrc eventSrc) {
        this.enableUpdateDisplayWhenRepaintEvents.set(enableUpdateDisplay);

        this.updateLastFrameTimestamp(null);
        this.updateLastSleepTimestampNs(null);
    }
    /**
     * The gate changes, and the timestamps are reset, only after the caller string passes the
     * check against CALLER_FOR_SET_ENABLE_UPDATE_DISPLAY_WHEN_TRACK_SWITCHING.
     */
    public void setEnableUpdateDisplayWhenTrackSwitching(
            boolean enableUpdateDisplayLoc,
            String caller) throws Throwable {
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(
                caller,
                CALLER_FOR_SET_ENABLE_UPDATE_DISPLAY_WHEN_TRACK_SWITCHING);
        this.enableUpdateDisplayWhenTrackSwitching.set(enableUpdateDisplayLoc);

        this.updateLastFrameTimestamp(null);
        this.updateLastSleepTimestampNs(null);
    }

    public void setEnableUpdateDisplayOfMainStageState(
            boolean enableUpdateDisplayLoc) throws Throwable {
        this.enableUpdateDisplayOfMainStageState.set(enableUpdateDisplayLoc);

        this.updateLastFrameTimestamp(null);
        this.updateLastSleepTimestampNs(null);
    }

    /** TRUE, если все флаги TRUE */
    public boolean isEnableToUpdateSummary() {
        boolean enableToUpd = false
                || (this.enableUpdateDisplayWhenRepaintEvents.get()
                        && this.enableUpdateDisplayWhenTrackSwitching.get()
                        && this.enableUpdateDisplayOfMainStageState.get());
        return enableToUpd;
    }

    /**
     * Compares the requested and shown counters. For example, after a third allocation the
     * requested count is 3 and the shown count is 2, so the image is set and the shown count
     * becomes 3; later calls find a difference of 0 and do nothing. Any nonzero difference counts,
     * not only a positive one.
     */
    protected void updateImageIntoImageViewIfNeed(
            UpdImageIntoImageViewVlcPlayerSrc eventSrc) {
        long needUpdateCount = needUpdateImageCount.getCurrentValue();
        long diff = needUpdateCount 
                - realUpdateImageCount.get();
        if (diff != 0) {
            updateImageIntoImageView(needUpdateCount);
        }
    }
    /**
     * Stores the counter value the caller read rather than re-reading it, so an allocation between
     * that read and this point leaves a difference and is applied on the next call.
     */
    protected void updateImageIntoImageView(long needUpdateCount) {
        imageView.setImage(atomicRefWritableImage.get());

        realUpdateImageCount.set(needUpdateCount);
    }


    protected static ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }


    /**
     * A null argument means now. The value must come from System.nanoTime, because the timer
     * subtracts it from its own frame time.
     */
    public void updateLastFrameTimestamp(Long currentTime) {

        if (currentTime == null) {
            currentTime = System.nanoTime();
        }

        lastFrameTimestampNs.set(currentTime);
    }

    public void updateLastSleepTimestampNs(Long currentTime) {

        if (currentTime == null) {
            currentTime = System.nanoTime();
        }

        lastSleepTimestampNs.set(currentTime);
    }

    /**
     * Задаёт новое значение {@link #actualFrameIntervalNs}.
     * Если значение изменяется - то в лог выведется соответствующее сообщение.
     */
    public void setActualFrameIntervalNs(long actualFrameIntervalNsNew) {

        // Example: going from 33,333,333 to 75,000,000 gives a diff of 41,666,667 and one log
        // entry; setting the same value again logs nothing.
        long actualFrameIntervalNsOld = actualFrameIntervalNs.get();
        actualFrameIntervalNs.set(actualFrameIntervalNsNew);

        long diff = actualFrameIntervalNsNew - actualFrameIntervalNsOld;

        if (diff != 0) {
            String actualFrameIntervalNsOldAsStr = getConvertUtils()
                    .convertNanosToFineStr(actualFrameIntervalNsOld);
            String actualFrameIntervalNsNewAsStr = getConvertUtils()
                    .convertNanosToFineStr(actualFrameIntervalNsNew);
            String message =
                    "VLC Video player actualFrameInterval was changed!"
                    + String.format("\n actualFrameIntervalNsOld = %s ns",
                            actualFrameIntervalNsOldAsStr)
                    + String.format("\n actualFrameIntervalNsNew = %s ns",
                            actualFrameIntervalNsNewAsStr);
            getAppLogger().infoForSpamLog(TAG, message, null);
        }
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected void addDebugInfoForEnableUpdateDisplay() {}

    protected IAppLogger getAppLogger() {
        return appLogger;
    }

    public ImageView getImageView() {
        return imageView;
    }


    /**
     * Does the same work as one timer pulse, except that it pushes the frame on every call without
     * checking actualFrameIntervalNs, and updates only the frame timestamp.
     */
    private void onTimelineEvent(ActionEvent event) {

        boolean enableToUpdSummary = isEnableToUpdateSummary();
        if (enableToUpdSummary) {
            updateImageIntoImageViewIfNeed(
                    UpdImageIntoImageViewVlcPlayerSrc.ImageViewVideoSurfaceByAI_timeline);

            PixelBuffer<ByteBuffer> pixelBuffer = atomicRefPixelBuffer.get();
            if (pixelBuffer != null) {
                long currTimeNs = System.nanoTime();
                pixelBuffer.updateBuffer(pb -> null);

                lastFrameTimestampNs.set(currTimeNs);
            }
        }
    }

    /**
     * Does nothing, because VLC writes straight into the native buffer that the PixelBuffer wraps
     * and the animation timer publishes frames, so no per-frame copy is needed.
     */
    private class PixelBufferRenderCallback implements RenderCallback {
        @Override
        public void display(MediaPlayer mediaPlayer,
                            ByteBuffer[] nativeBuffers,
                            BufferFormat bufferFormat) {
        }
    }

    private class PixelBufferBufferFormatCallback implements BufferFormatCallback {
        /**
         * Saved by getBufferFormat for allocatedBuffers, which VLC calls after it; both read 0
         * until the first format request, and allocatedBuffers rejects that case.
         */
        private int sourceWidth;
        private int sourceHeight;

        /**
         * Requests RV32, four bytes per pixel in one plane, which allocatedBuffers maps to JavaFX
         * byte BGRA premultiplied order; for 1920x1080 that is 8,294,400 bytes.
         */
        @Override
        public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;

            // Возвращаем формат RV32 - стандартный для VLC
            return new RV32BufferFormat(sourceWidth, sourceHeight);
        }

        @Override
        public void allocatedBuffers(ByteBuffer[] buffers) {
            try {
                // Also while track switching is gated off the new buffers are wrapped, because
                // the previous ones are released; the gates only hold back showing the image.
                WritablePixelFormat<ByteBuffer> byteBgraPreInstance = PixelFormat.getByteBgraPreInstance();

                // Zero or negative sizes are logged, and nothing is wrapped or swapped.
                if (sourceWidth <= 0 || sourceHeight <= 0) {
                    String message = "Invalid buffer dimensions: "
                            + sourceWidth + "x" + sourceHeight;
                    getAppLogger().logError(TAG, message, null);
                    return;
                }


                // Создание буфера и изображения - в UI потоке, с ожиданием
                JavaFxUtilsIVWrapper.getInstance().publishInMainThreadAsSafeWithWaiting(() -> {
                    // Only buffers[0] is used, as RV32 has a single plane.
                    PixelBuffer<ByteBuffer> pixelBufferNew = new PixelBuffer<>(sourceWidth,
                            sourceHeight,
                            buffers[0],
                            byteBgraPreInstance);
                    WritableImage writableImage = new WritableImage(pixelBufferNew);

                    atomicRefPixelBuffer.set(pixelBufferNew);
                    atomicRefWritableImage.set(writableImage);

                    // Raising the requested counter is what lets updateImageIntoImageViewIfNeed,
                    // here or on a later timer pulse, put the new image into the ImageView.
                    needUpdateImageCount.increment();

                    boolean enableToUpdSummary = isEnableToUpdateSummary();
                    if (enableToUpdSummary) {
                        updateImageIntoImageViewIfNeed(
                                UpdImageIntoImageViewVlcPlayerSrc.ImageViewVideoSurfaceByAI_allocatedBuffers);
                    }
                });
            } catch (Throwable ex) {
                // Any failure while wrapping is logged and not rethrown into the VLC callback.
                getAppLogger().logError(TAG, "", ex);
            }
        }
    }

    private class PixelBufferVideoSurface extends CallbackVideoSurface {

        private PixelBufferVideoSurface() {
            super(ImageViewVideoSurfaceByAI.this.bufferFormatCallback,
                    ImageViewVideoSurfaceByAI.this.renderCallback, true,
                    VideoSurfaceAdapters.getVideoSurfaceAdapter());
        }
    }


}
