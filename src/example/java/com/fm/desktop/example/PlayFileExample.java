/*
 * Starts the library in one process and plays one file from the command line. It parses the
 * arguments, initializes the JavaFX and platform wrappers, and registers itself as the application
 * wrapper. It then builds a window on the FX thread and hands the library an IMain built around
 * that window. Next it creates the platform's audio player, prepares the file's absolute path with
 * auto-play on, and polls position every 500 ms until a latch opens on completion or error. The
 * presenter and AppPlayer it returns all act on the same player field, and the exit code is 1
 * after an error and 0 otherwise.
 */
package com.fm.desktop.example;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.desktop.common.controllers.component.CircleButton;
import com.fm.desktop.common.controllers.component.CommonPreloaderPane;
import com.fm.desktop.common.controllers.component.RootStackPane;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.enums.CircleButtonType;
import com.fm.desktop.common.core.interfaces.IMain;
import com.fm.desktop.common.core.interfaces.IMainStage;
import com.fm.desktop.common.core.interfaces.IMainStageRootPane;
import com.fm.desktop.common.core.interfaces.INetClientsDesignProvider;
import com.fm.desktop.common.core.interfaces.INoNetClientsDesignProvider;
import com.fm.desktop.common.core.interfaces.ISimpleDesign1Provider;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.helpers.ArgsHelper;
import com.fm.desktop.common.providers.DesktopProvider;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.AppPlayer;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.MainPresenter;
import com.fm.lib.app.MainView;
import com.fm.lib.app.PrivatePreferences;
import com.fm.lib.app.PrivateSession;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.PointFM;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * An application of the library in one file: it does the caller's part (arguments, platform
 * wrapper, its application object and IMain), shows a window of the library's panes and plays the
 * audio file named by its last argument with the build's audio player, printing position and state
 * until the file ends. Other arguments are the library's key=value ones (/rootdir=DIR, ...).
 * Stand-ins from stubs/: none (the build's default player is VLC in this process).
 */
public class PlayFileExample implements AppWrapper {

    /**
     * Backing store for getPrivatePreferences; put writes straight into it and apply does nothing,
     * so values live only as long as this process.
     */
    private final Map<String, String> preferences = new ConcurrentHashMap<>();
    /**
     * Holds the last key passed to the lambda from getPrivateSession.
     */
    private volatile String licenseKey = "";
    /**
     * Null until main assigns it after the window and IMain are set up; the presenter and
     * AppPlayer lambdas read this field at call time rather than capturing a player.
     */
    private volatile PlayerInterfaces.Player player;
    /**
     * Set only in onError, before the latch is counted down, so the main thread sees it once await
     * returns; it selects the printed result and the exit code.
     */
    private volatile boolean failed;

    public static void main(String[] args) throws Throwable {
        // Needs at least one argument; an empty array throws ArrayIndexOutOfBoundsException here,
        // and the file argument is still passed to parseArgs with the rest.
        File file = new File(args[args.length - 1]);
        ArgsHelper.getInstance().parseArgs(args);
        // These setups run before any library pane is created below.
        JavaFxUtilsIVWrapper.initMe(true);
        JavaFxUtilsIVWrapper.getInstance().initJavaFxThread(true);
        PlatformProvider.initPlatformWrapper(true);
        PlayFileExample app = new PlayFileExample();
        // Registered before the button exists, so Provider.getAppWrapper() in the click handler
        // returns this instance.
        Provider.setAppWrapper(app);

        // The window: a root stack with the preloader below and a play/pause button above.
        RootStackPane root = RootStackPane.createInstance();
        root.setFirstChildPane(CommonPreloaderPane.createInstance());
        CircleButton playPause = CircleButton.createInstance(CircleButtonType.INFO_BUTTON);
        StackPane.setAlignment(playPause, Pos.BOTTOM_CENTER);
        // Each click fetches a fresh presenter through Provider and runs onPlayPauseClick as a
        // background task rather than on the event thread.
        playPause.setOnMouseClicked(e -> AsyncRXTask.doInBackgroundAsSafe(
                () -> Provider.getAppWrapper().getMainPresenter().onPlayPauseClick()));
        root.showDialogPanel(playPause);
        // A one-element array, because the lambda below cannot assign a local variable; the stage
        // is created inside that lambda.
        MainStage[] shown = new MainStage[1];
        // shown[0] is read right after this call, so the code relies on the call returning only
        // after the lambda has run.
        JavaFxUtilsIVWrapper.getInstance().publishInMainThreadAsSafeWithWaiting(() -> {
            // Stage must be constructed on the JavaFX application thread, which is why creation
            // happens inside this lambda.
            shown[0] = new MainStage(rootPaneOf(root));
            shown[0].setTitle("Playing " + file.getName());
            shown[0].setScene(StyleController.getInstance().createNewScene(root, 480d, 320d, null));
            shown[0].show();
        });
        // An effectively final copy, so the anonymous IMain below can capture it.
        MainStage stage = shown[0];
        DesktopProvider.init(new IMain() {
            public IMainStage getIMainStage() { return stage; }
            public IMainStageRootPane getIMainStageRootPane() { return stage.getMainStageRootPane(); }
            public boolean isDevMode() { return false; }
            // This example has no design of its own.
            public INetClientsDesignProvider getINetClientsDesignProvider() { return null; }
            public INoNetClientsDesignProvider getINoNetClientsDesignProvider() { return null; }
            public ISimpleDesign1Provider getISimpleDesign1Provider() { return null; }
        });
        // Platform tools are initialized only after DesktopProvider has the IMain.
        PlatformProvider.getPlatformTools().init();

        // The implementation comes from the platform wrapper's factory, and its class name is
        // printed so the run shows which player was chosen.
        app.player = PlatformProvider.getPlatformWrapper().getPlayerFactory().createAudioPlayer();
        System.out.println("audio player: " + app.player.getClass().getSimpleName());
        // Count 1: the first of onCompleted or onError releases the main loop, and a second
        // countDown on a zero count has no effect.
        CountDownLatch ended = new CountDownLatch(1);
        app.player.setListener(new PlayerInterfaces.PlayerListener() {
            public void onPlayerChangeState(PlayerInterfaces.PlayerStatePI state, long positionMs, MediaSegment segment) {
                System.out.println("state changed: " + state + " at " + positionMs + " ms");
            }
            public void onCompleted() { ended.countDown(); }
            // The stack trace is printed and failed is set before countDown, so the main thread
            // reads true after await.
            public void onError(PrepareParams params, Throwable error, boolean publish) {
                error.printStackTrace();
                app.failed = true;
                ended.countDown();
            }
            public void onLoaded(boolean loaded) { System.out.println("loaded: " + loaded); }
            public void onRelease(PlayerInterfaces.Player released) { }
        });
        PrepareParams params = new PrepareParams();
        // The URL is the plain absolute path string, not a URI.
        params.url = file.getAbsolutePath();
        // Auto-play is set before prepareWithParams, so it is already in effect during
        // preparation, and no explicit play() call follows.
        app.player.setAutoPlay(true);
        app.player.prepareWithParams(params, ok -> System.out.println("prepared: " + ok));
        // The do-while prints at least once, then again each time await times out after 500 ms,
        // until await returns true because the count is zero.
        do {
            System.out.printf("position %d of %d ms, state %s%n",
                    app.player.getPositionMsec(), app.player.getDurationMsec(), app.player.getPlayerState());
        } while (!ended.await(500, TimeUnit.MILLISECONDS));
        System.out.println(app.failed ? "failed" : "finished");
        // The player is released first, then the JavaFX platform is stopped, then the JVM exits
        // with the chosen code.
        app.player.release();
        Platform.exit();
        System.exit(app.failed ? 1 : 0);
    }

    /** The root pane as IMainStageRootPane: calls RootStackPane has go to it, the design's own ones do nothing here. */
    static IMainStageRootPane rootPaneOf(RootStackPane root) {
        // Each call on the proxy looks up a public RootStackPane method, including inherited ones,
        // by the same name and exact parameter types and invokes it on root. Object methods such
        // as toString and equals also reach root this way.
        return (IMainStageRootPane) Proxy.newProxyInstance(PlayFileExample.class.getClassLoader(),
                new Class<?>[]{IMainStageRootPane.class}, (proxy, method, a) -> {
                    try {
                        return RootStackPane.class.getMethod(method.getName(), method.getParameterTypes()).invoke(root, a);
                    } catch (NoSuchMethodException none) {
                        // When no method matches, a boolean return type gets false and every other
                        // return type gets null, which is what a void method expects.
                        return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    /** The main window: a real Stage, as the library requires of IMainStage. */
    static class MainStage extends Stage implements IMainStage {
        private final IMainStageRootPane rootPane;

        /**
         * The root pane is fixed at construction and returned as is.
         */
        MainStage(IMainStageRootPane rootPane) { this.rootPane = rootPane; }

        public IMainStageRootPane getMainStageRootPane() { return rootPane; }
        public boolean isFullScreenMode() { return isFullScreen(); }
        /**
         * Position comes from the rectangle's minimum corner and size from its extent; for
         * example, Rectangle2D(100, 50, 480, 320) gives x 100, y 50, width 480 and height 320.
         */
        public void applyCoordsFtSize(Rectangle2D r) {
            setX(r.getMinX()); setY(r.getMinY()); setWidth(r.getWidth()); setHeight(r.getHeight());
        }
        /**
         * Width and height are packed into a PointFM in that order, as x and y are in
         * getWindowCoords.
         */
        public PointFM getWindowSize() { return new PointFM(getWidth(), getHeight()); }
        public PointFM getWindowCoords() { return new PointFM(getX(), getY()); }
    }

    // The application's own parts: one file, no playlist, preferences and session kept in memory.
    public MainPresenter getMainPresenter() {
        // A new presenter is built on every call, so it keeps no state of its own.
        return new MainPresenter() {
            // Seeking to 0 restarts the single file.
            public void onPrevTrackClick() throws Throwable { player.seek(0); }
            public void onPlayPauseClick() throws Throwable {
                // The toggle is chosen from the current isPlaying result at click time.
                if (player.isPlaying()) { player.pause(); } else { player.play(); }
            }
            public void onNextTrackClick() { }
            public MainView getMainView() { return () -> { }; }
        };
    }

    /**
     * Seeks the shared player to positionMs; fromUser is ignored.
     */
    public AppPlayer getPlayer() { return (positionMs, fromUser) -> player.seek(positionMs); }

    public PrivatePreferences getPrivatePreferences() {
        return new PrivatePreferences() {
            public void put(String key, String value) { preferences.put(key, value); }
            public void apply() { }
        };
    }

    public PrivateSession getPrivateSession() { return key -> licenseKey = key; }
}
