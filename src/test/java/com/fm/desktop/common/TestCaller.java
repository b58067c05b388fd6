/*
 * Test harness that stands in for an application using the desktop library. start parses the
 * arguments with a fresh temporary root folder, sets up the JavaFX layer and the platform wrapper,
 * and installs itself as Provider's AppWrapper. The application's interfaces are answered by
 * dynamic proxies from recorder, which log each call into calls and return neutral defaults, so
 * tests can assert on the calls the library makes and their order. registerMain comes after start:
 * it builds a real Stage on the JavaFX thread and passes an IMain to DesktopProvider.
 */
package com.fm.desktop.common;

import com.fm.desktop.common.core.interfaces.IMain;
import com.fm.desktop.common.core.interfaces.IMainStage;
import com.fm.desktop.common.core.interfaces.IMainStageRootPane;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.desktop.common.helpers.ArgsHelper;
import com.fm.desktop.common.providers.DesktopProvider;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.AppPlayer;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.MainPresenter;
import com.fm.lib.app.PrivatePreferences;
import com.fm.lib.app.PrivateSession;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.PointFM;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The caller's part, as an application does it: parses its arguments with a temporary root folder,
 * starts the UI layer and the platform wrapper, and registers its application object and IMain.
 * The application's own parts (presenter, player, design providers, ...) record every call in
 * {@link #calls} as "Type.method(args)".
 */
public final class TestCaller implements AppWrapper {

    /**
     * The list is synchronized because the proxies may be called from the JavaFX thread and from
     * background threads; iterating over it still needs a synchronized block on the list.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * This backs the PrivatePreferences object, so tests can read back what the library stored.
     */
    public final Map<String, String> privatePreferences = new ConcurrentHashMap<>();
    public final File rootDir;
    /**
     * This stays null until registerMain.
     */
    public TestMainStage mainStage;

    private TestCaller(File rootDir) {
        this.rootDir = rootDir;
    }

    public static TestCaller start(boolean showGui, String... args) throws Exception {
        // Each call gets a new temporary folder, so runs do not share files; nothing here deletes
        // it.
        File root = Files.createTempDirectory("fmroot").toFile();
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add(ArgsHelper.ARG_ROOTDIR + "=" + root.getAbsolutePath());
        ArgsHelper.getInstance().parseArgs(all.toArray(new String[0]));
        JavaFxUtilsIVWrapper.initMe(showGui);
        if (showGui) {
            JavaFxUtilsIVWrapper.getInstance().initJavaFxThread(true);
            // With implicit exit off, the JavaFX runtime stays alive after a test hides its last
            // window, so later onFx calls still work.
            Platform.setImplicitExit(false);
        }
        PlatformProvider.initPlatformWrapper(showGui);
        TestCaller app = new TestCaller(root);
        Provider.setAppWrapper(app);
        return app;
    }

    /** Registers an IMain whose main stage is a real Stage (made on the JavaFX thread). */
    public IMain registerMain() {
        try {
            // A Stage must be constructed on the JavaFX thread, hence onFx; checked exceptions are
            // wrapped so that this method declares none.
            mainStage = onFx(() -> new TestMainStage(this));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        IMain main = new IMain() {
            public IMainStage getIMainStage() { return mainStage; }
            // mainStage is read at call time, so this answers whatever stage the field holds then.
            public IMainStageRootPane getIMainStageRootPane() { return mainStage.getMainStageRootPane(); }
            public boolean isDevMode() { return false; }
            // Each call returns a new proxy, and since proxy equality is identity, two results
            // never compare equal.
            public com.fm.desktop.common.core.interfaces.INetClientsDesignProvider getINetClientsDesignProvider() {
                return recorder(com.fm.desktop.common.core.interfaces.INetClientsDesignProvider.class);
            }
            public com.fm.desktop.common.core.interfaces.INoNetClientsDesignProvider getINoNetClientsDesignProvider() {
                return recorder(com.fm.desktop.common.core.interfaces.INoNetClientsDesignProvider.class);
            }
            public com.fm.desktop.common.core.interfaces.ISimpleDesign1Provider getISimpleDesign1Provider() {
                return recorder(com.fm.desktop.common.core.interfaces.ISimpleDesign1Provider.class);
            }
        };
        DesktopProvider.init(main);
        return main;
    }

    /** Runs the action on the JavaFX thread, waits for it and rethrows what it threw (assertions too). */
    public static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Platform.runLater throws IllegalStateException when the JavaFX toolkit has not been
        // started.
        Platform.runLater(() -> {
            try {
                // Throwable is caught so that an AssertionError raised on the JavaFX thread
                // reaches the test thread.
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // After 30 s a TimeoutException escapes, although the action may still run later.
            // Called from the JavaFX thread itself, this always times out, since the queued action
            // cannot run while that thread waits.
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                // Errors are rethrown unwrapped, so an assertion failure shows as itself rather
                // than as an ExecutionException.
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** Hides every window that is showing. */
    public static void hideAllWindows() throws Exception {
        onFx(() -> {
            // The list is copied first because hiding a window removes it from the live list that
            // Window.getWindows returns.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    /** An implementation of the caller's interface that records each call and answers defaults. */
    @SuppressWarnings("unchecked")
    public <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered without being recorded: equals is identity, hashCode
                // is always 0 and toString gives the interface's simple name.
                return method.getName().equals("equals") ? proxy == a[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            // The args array is null for no-argument calls, giving "MainPresenter.m()"; a call
            // m("x", 2) records "MainPresenter.m[x, 2]".
            calls.add(type.getSimpleName() + "." + method.getName() + (a == null ? "()" : Arrays.toString(a)));
            if (method.isDefault()) {
                // Default methods run their real body, and any calls that body makes on the proxy
                // are recorded as well.
                return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, a);
            }
            Class<?> r = method.getReturnType();
            // An interface under com.fm gets a new recording proxy, so calls chained through it
            // are recorded too.
            if (r.isInterface() && r.getPackageName().startsWith("com.fm")) {
                return recorder(r);
            }
            // boolean, long, int and double return their zero; every other return type, void
            // included, gets null.
            return r == boolean.class ? (Object) false : r == long.class ? (Object) 0L : r == int.class ? (Object) 0 : r == double.class ? (Object) 0d : null;
        });
    }

    @Override
    public MainPresenter getMainPresenter() {
        // Every call makes a new proxy; only the shared calls list connects the calls made on
        // different proxies.
        return recorder(MainPresenter.class);
    }

    @Override
    public AppPlayer getPlayer() {
        return recorder(AppPlayer.class);
    }

    @Override
    public PrivatePreferences getPrivatePreferences() {
        // This is a real implementation rather than a recorder, so tests can read back the stored
        // values from privatePreferences.
        return new PrivatePreferences() {
            public void put(String key, String value) { privatePreferences.put(key, value); }
            public void apply() { calls.add("PrivatePreferences.apply()"); }
        };
    }

    @Override
    public PrivateSession getPrivateSession() {
        return recorder(PrivateSession.class);
    }

    /** The caller's main window: a real Stage, as the library requires of IMainStage. */
    public static class TestMainStage extends Stage implements IMainStage {
        private final IMainStageRootPane rootPane;

        TestMainStage(TestCaller caller) {
            // The root pane is a recording proxy, so calls on it are logged and its queries return
            // defaults.
            rootPane = caller.recorder(IMainStageRootPane.class);
        }

        public IMainStageRootPane getMainStageRootPane() { return rootPane; }
        public boolean isFullScreenMode() { return isFullScreen(); }
        public void applyCoordsFtSize(Rectangle2D r) {
            // The rectangle's min corner becomes the window position and its width and height
            // become the window size.
            setX(r.getMinX()); setY(r.getMinY()); setWidth(r.getWidth()); setHeight(r.getHeight());
        }
        public PointFM getWindowSize() { return new PointFM(getWidth(), getHeight()); }
        public PointFM getWindowCoords() { return new PointFM(getX(), getY()); }
    }
}
