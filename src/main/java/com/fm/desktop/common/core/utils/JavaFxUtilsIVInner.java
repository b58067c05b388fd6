/*
 * Bundles JavaFX helpers for the desktop VisualUtils: handing work to the FX application thread,
 * sizing, styling, anchoring, screen lookup, a blinking style-class effect, rounded image clipping
 * and startup library-path setup. Methods that change nodes already in a scene route the work
 * through publishInMainThreadAsSafeWithWaiting, which runs inline on the FX thread and otherwise
 * queues with Platform.runLater and blocks on a CountDownLatch; detached nodes are changed on the
 * calling thread. Several methods check the thread type first, so blinking, measuring, removal and
 * rounding must be called off the FX thread, while screen lookup and hyperlinks need it. Failures
 * inside posted work are logged, not rethrown.
 */
package com.fm.desktop.common.core.utils;

import com.fm.core.BuildConfigHelper;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.Provider;
import com.fm.lib.service.tasks.MonitorStateSenderTask;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.PointFM;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DevEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithThrow;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.sun.javafx.application.PlatformImpl;

import java.awt.Desktop;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.collections.ObservableList;
import javafx.css.Styleable;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class JavaFxUtilsIVInner implements VisualUtils {

    /**
     * Log tag passed with every error this class logs.
     */
    private static final String TAG = JavaFxUtilsIVInner.class.getName();
    /**
     * Folder names looked up beside the Java runtime home by determineFullPathToJavaFXLibs, the
     * 32-bit one first.
     */
    private static final String JAVAFX_HOME_SHORT_32 = "javafx-sdk-19-x32";
    private static final String JAVAFX_HOME_SHORT_64 = "javafx-sdk-19-x64";

    /**
     * The caller string is checked against "JavaFxUtilsIVWrapper"; a failed check is only logged,
     * so the object is still constructed.
     */
    public JavaFxUtilsIVInner(final String caller){
        try {
            AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(caller, "JavaFxUtilsIVWrapper");
        }catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * The bounds are read on the FX thread and the call waits for them; a null node, or a failure
     * inside the posted block, leaves the result at (0, 0). Bounds in parent include the node's
     * transforms.
     */
    public PointFM getActualSizesFromBoundsInParent(final Node node){
        final Model<PointFM> result = new Model<>(new PointFM(0.0, 0.0));
        if (node != null) {
                publishInMainThreadAsSafeWithWaiting(()->{
                        Bounds bounds = node.getBoundsInParent();
                        result.getObject().setX(bounds.getWidth());
                        result.getObject().setY(bounds.getHeight());
                });
        }
        return result.getObject();
    }

    /**
     * Falls back to the preferred width while the region is not yet laid out: width 0 with
     * prefWidth 120 returns 120. A null region gives 0.
     */
    public double getActualWidth(final Region node) {
        double result = 0.0;
        if (node != null) {
            result = node.getWidth();
            if (result <= 0.0) {
                result = node.getPrefWidth();
            }
        }
        return result;
    }

    /**
     * Same fallback as getActualWidth, for height: height 0 with prefHeight 40 returns 40.
     */
    public double getActualHeight(final Region node) {
        double result = 0.0;
        if (node != null) {
            result = node.getHeight();
            if (result <= 0.0) {
                result = node.getPrefHeight();
            }
        }
        return result;
    }

    /**
     * Compares the event's screen point with each node's local bounds mapped to screen
     * coordinates, edges included, and returns true on the first hit. Example: bounds 100..200 on
     * x and an event at screenX 200 count as inside. No event or no nodes gives false.
     */
    public boolean isIntersectEventWithNode(final MouseEvent event, final Node... nodesToCheckIntersect) {
        boolean intersectWithNode = false;
        if ((event != null) && (nodesToCheckIntersect != null) && (nodesToCheckIntersect.length > 0)) {
            for (final Node node : nodesToCheckIntersect) {
                final Bounds  nodeScreenBounds = node.localToScreen(node.getBoundsInLocal());
                intersectWithNode = ((event.getScreenX() >= nodeScreenBounds.getMinX()) && (event.getScreenX() <= nodeScreenBounds.getMaxX()) &&
                        (event.getScreenY() >= nodeScreenBounds.getMinY()) && (event.getScreenY() <= nodeScreenBounds.getMaxY()));
                if (intersectWithNode == true) {
                    return intersectWithNode;
                }
            }
        }
        return intersectWithNode;
    }

    /**
     * Matches by identity, not equals, and returns -1 when the child is not among the parent's
     * children.
     */
    public int getChildIndexInParent(final Parent parent, final Node child){
        for (int i=0; i < parent.getChildrenUnmodifiable().size(); i++){
            if (parent.getChildrenUnmodifiable().get(i) == child) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns on bitmap caching with the SPEED hint so moving or scaling the node reuses the cached
     * image; regions also cache their shape.
     */
    public void applyFastSpeed(final Node control){
        if (control != null){
            if (control instanceof Node){
                control.setCache(true);
                control.setCacheHint(CacheHint.SPEED);
            }
            if (control instanceof Region){
                final Region region = (Region) control;
                region.setCache(true);
                region.setCacheShape(true);
                region.setCacheHint(CacheHint.SPEED);
            }
        }
    }

    /**
     * A region already in a scene is resized on the FX thread and the call waits; a detached
     * region is resized right on the calling thread.
     */
    public void applySizeForMinPrefMax(final Region control, final double width, final double height) throws Throwable{
        if (control != null){
            final String caller = "applySizeForMinPrefMax";
            if (control.getScene() != null){
                publishInMainThreadAsSafeWithWaiting(()->{
                    applySizeForMinPrefMaxCore(caller, control, width, height);
                });
            }else{
                applySizeForMinPrefMaxCore(caller, control, width, height);
            }
        }
    }

    /**
     * The caller string is checked against the public method's name before the sizes are set.
     */
    private void applySizeForMinPrefMaxCore(final String caller, final Region control, final double width, final double height) throws Throwable {
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(caller, "applySizeForMinPrefMax");
        // Setting min, pref and max to the same values pins the size so a parent layout can
        // neither stretch nor shrink the region.
        control.setMinSize(width, height);
        control.setPrefSize(width, height);
        control.setMaxSize(width, height);
    }

    /**
     * The point's x is used as width and y as height; a null region or point does nothing.
     */
    public void applySizeForMinPrefMax(final Region control, final PointFM pointFM) throws Throwable{
            if ((control != null) && (pointFM != null)){
                applySizeForMinPrefMax(control, pointFM.getX(), pointFM.getY());
            }
    }

    /**
     * Singleton accessors kept overridable so the platform checks can be replaced.
     */
    protected OSValidator getOSValidator(){
        return OSValidator.getInstance();
    }

    protected JavaSystemProps getJavaSystemProps(){
        return JavaSystemProps.getInstance();
    }

    /**
     * Does correct  java.library.path, if it needs for correct JavaFx setup!!!
     * For example, needs for Linux when we run 32-bit java build.
     */
    public void correctJavaLibPathWhenStartingAsSafe(IAppLogger appLogger, final boolean isJavaFxStartNeeded){
        // Only a Mac or Unix, non-Android host running a 32-bit JVM gets its path changed; every
        // other case leaves the property alone.
        if (isJavaFxStartNeeded == true){
            try {
               final boolean linuxButNoAndroid = getOSValidator().isMacOrUnixAndNotAndroid();
               final boolean jvmX32 = getJavaSystemProps().isJvmX32();
               if ((linuxButNoAndroid == true) && (jvmX32 == true)) {
                   final String javaLibPathName = "java.library.path";
                   final String javaLibPathValue = System.getProperty(javaLibPathName);

                   final String javaPath = PlatformProvider.getPlatformTools().getJavaPath();
                   // The JavaFX folder is searched beside the running Java executable, see
                   // determineFullPathToJavaFXLibs.
                   String fullPathToJavaFx = determineFullPathToJavaFXLibs(javaPath.toString());
                   final Path javaFxLibAsPath = Paths.get(fullPathToJavaFx).resolve("lib");

                   // Example: a path "/usr/lib" with JavaFX at "/opt/jre/javafx-sdk-19-x32"
                   // becomes "/usr/lib:/opt/jre/javafx-sdk-19-x32/lib", using the Unix separator.
                   final String javaLibPathValueNew = javaLibPathValue + ":" + javaFxLibAsPath.toString();
                   System.setProperty(javaLibPathName, javaLibPathValueNew);

                   // Reads the property back and throws when it differs from what was set; that
                   // exception, like any other here, goes to the given logger.
                   final String javaLibPathReaded = System.getProperty(javaLibPathName);
                   AnyValueCheckers.throwIfFalse(ObjectUtils.nullSafeEquals(javaLibPathReaded, javaLibPathValueNew));
               }
            }catch(Throwable ex){
                appLogger.logError(TAG, "", ex);
            }
        }
    }

    /**
     * Starts the JavaFX toolkit without an Application subclass when the flag is true.
     */
    public void initJavaFxThread(final boolean isJavaFxStartNeeded){
        if (isJavaFxStartNeeded == true){
            PlatformImpl.startup(()->{
                int i = 0;
            });
        }
    }

    /**
     * The image is scaled to the given fit width and height.
     */
    public ImageView createImageView(final Image image, final double width, final double height){
        final ImageView imageView = new ImageView(image);
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);
        return imageView;
    }

    @Override
    public void publishInMainThreadAsSafeWithWaiting(final RunnableWithThrow operation) {
        if (operation != null) {
            // On the FX thread the work runs inline, because waiting for a runLater from that
            // thread would block the very thread that has to run it.
            if (ThreadType.isVsualThread() == true) {
                runForRunableAsSafe(operation, null);
            } else {
                try {
                    ThreadType.checkNoVisualThread();
                    // The latch is counted down in runForRunableAsSafe's finally block, so the
                    // waiting thread is released even when the operation throws.
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        runForRunableAsSafe(operation, countDownLatch);
                    });
                    ThreadUtils.getInstance().awaitFtCicle(countDownLatch);
                } catch (Throwable ex) {
                    // Errors here come from the thread checks or the wait; errors thrown by the
                    // operation itself are logged inside runForRunableAsSafe, so callers get no
                    // failure signal either way.
                    Provider.getAppLogger().logError(TAG, "", ex);
                }
            }
        }
    }

    /**
     * Always defers, even on the FX thread, so the work runs after the current event handling
     * finishes.
     */
    public void publishInMainThreadAsSafeStrongLater(final RunnableWithThrow runnable){
        if (runnable != null){
            Platform.runLater(()->{
                runForRunableAsSafe(runnable, null);
            });
        }
    }

    /**
     * Runs inline on the FX thread, otherwise queues the work and returns without waiting.
     */
    public void publishInMainThreadAsSafe(final RunnableWithThrow operation){
        if (operation != null){
            if (ThreadType.isVsualThread() == true){
                runForRunableAsSafe(operation, null);
            }else {
                Platform.runLater(() -> {
                    runForRunableAsSafe(operation, null);
                });
            }
        }
    }

    /**
     * Common runner for all publish methods: logs any throwable and releases the optional latch.
     */
    protected void runForRunableAsSafe(final RunnableWithThrow operation, final CountDownLatch countDownLatch) {
        try {
            operation.run();
        } catch (final Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        } finally {
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }
    }

    /**
     * Posting an empty increment and waiting for it returns only once the FX thread has worked
     * through everything queued before it. Must be called off the FX thread.
     */
    public void waitForIdleForFXThread() {
        try {
            ThreadType.checkNoVisualThread();
            final Model<Integer> model = new Model<>(0);
            publishInMainThreadAsSafeWithWaiting(()->{
                model.setObject(model.getObject() + 1);
            });
            final Integer i = model.getObject();
        }catch(Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Polls every 300 ms, checking after each sleep. Example with maxTimeToWait 1000: checks at
     * about 300, 600, 900 and 1200 ms, and the fourth, being past 1000, throws if the stage is
     * still hidden.
     */
    public void waitUntilStageWillShowing(final Stage primaryStage, final long maxTimeToWait) throws Exception{
        final long timeStart = System.currentTimeMillis();
        boolean needToThrow;
        for (boolean exit = false; exit == false; ) {
            ThreadUtils.getInstance().safeSleep(300);
            final boolean showing = primaryStage.isShowing();
            if (showing == true) {
                exit = true;
            } else {
                needToThrow = isNeedToThrow(timeStart, maxTimeToWait);
                if (needToThrow == true) {
                    throw new Exception("stage not showing!!! ");
                }
            }
        }
    }

    /**
     * True only when strictly more than maxTimeToWait milliseconds have passed since timeStart.
     */
    protected boolean isNeedToThrow(final long timeStart, final long maxTimeToWait){
        boolean result = false;
        final long timeEnd = System.currentTimeMillis();
        final long diff = timeEnd - timeStart;
        if (diff > maxTimeToWait) {
            result = true;
        }
        return result;
    }

    /**
     * Swaps the image on enter and exit. Handlers are added, never removed, so each call adds
     * another pair.
     */
    public void addHoverFuncs(Node nodeToAddEventHandlers, final ImageView imageView, final Image imageNormal, final Image imageHover){
        nodeToAddEventHandlers.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                imageView.setImage(imageHover);
            }
        });
        nodeToAddEventHandlers.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                imageView.setImage(imageNormal);
            }
        });
    }

    /**
     * Only the width decides: it must be a number and greater than 0. Example: width 0 or NaN
     * gives false, width 10 gives true.
     */
    public boolean isValidBounds(final Bounds newValue){
        boolean result = false;
        if ((newValue != null) && (Double.isNaN(newValue.getWidth()) == false) && (newValue.getWidth() > 0)) {
            result = true;
        }
        return result;
    }

    /**
     * A parent already in a scene is updated on the FX thread with waiting; otherwise the
     * constraints are set on the calling thread.
     */
    public void setAnchors(final AnchorPane parent, final Node child, final Double topAnchor, final Double rightAnchor, final Double bottomAnchor, final Double leftAnchor) throws Throwable{
        final String caller = "setAnchors";
        if (parent.getScene() != null){
            publishInMainThreadAsSafeWithWaiting(()->{
                setAnchorsCore(caller, parent, child, topAnchor, rightAnchor, bottomAnchor, leftAnchor);
            });
        }else{
            setAnchorsCore(caller, parent, child, topAnchor, rightAnchor, bottomAnchor, leftAnchor);
        }
    }

    private void setAnchorsCore(final String caller, final AnchorPane parent, final Node child, final Double topAnchor, final Double rightAnchor, final Double bottomAnchor, final Double leftAnchor) throws Throwable{
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(caller, "setAnchors");
        // A null child throws here; inside the FX-thread path the exception is logged, on the
        // direct path it reaches the caller.
        Objects.requireNonNull(parent);
        Objects.requireNonNull(child);
        // A null anchor clears that side's constraint.
        AnchorPane.setTopAnchor(child, topAnchor);
        AnchorPane.setRightAnchor(child, rightAnchor);
        AnchorPane.setBottomAnchor(child, bottomAnchor);
        AnchorPane.setLeftAnchor(child, leftAnchor);
    }

    /**
     * WARNINNG!!! DO NOT USE WITHOUT GOOD UNDERSTANDING !!!
     * IF NOT UNDERSTAND - DO NOT USE!
     * NEED TO MODIFY IF NEED ------
     */
    public void exchange2NodesAtStackPane(Node nodeToBack, Node nodeToFront) throws Throwable{
        throw new Exception("todo need to modify - see func: public void setAnchors()");
    }

    /**
     * WARNINNG!!! DO NOT USE WITHOUT GOOD UNDERSTANDING !!!
     * IF NOT UNDERSTAND - DO NOT USE!
     * NEED TO MODIFY IF NEED ------
     */
    public void exchangeClassForColumn(Styleable column, String classToRemove, String classToAdd) throws Throwable{
        throw new Exception("todo need to modify - see func: public void setAnchors()");
    }

    /**
     * WARNINNG!!! DO NOT USE WITHOUT GOOD UNDERSTANDING !!!
     * IF NOT UNDERSTAND - DO NOT USE!
     * NEED TO MODIFY IF NEED ------
     */
    public void addClassIfClassIsApsent(Styleable column, String classToAdd) throws Throwable{
        throw new Exception("todo need to modify - see func: public void setAnchors()");
    }

    /**
     * WARNINNG!!! DO NOT USE WITHOUT GOOD UNDERSTANDING !!!
     * IF NOT UNDERSTAND - DO NOT USE!
     * NEED TO MODIFY IF NEED ------
     */
    public void removeClassIfClassIsExists(Styleable column, String classToAdd) throws Throwable{
        throw new Exception("todo need to modify - see func: public void setAnchors()");
    }

    /**
     * Всегда возвращает "true" для не андроидной версии
     */
    @Override
    public boolean isWindows(){
        return true;
    }

    /**
     * Всегда возвращает "false" для не андроидной версии
     */
    public boolean isAndroid(){
        return false;
    }

    /**
     * Повращает "false" для не андроидной или виндовой версии
     */
    @Override
    public boolean isLinux(){
        return false;
    }

    /**
     * this function is used only for implementation under Android
     */
    public long getVisualThreadIdForAndroidAsSafe(){
        // Logs a not-supported exception and returns -1 on this platform.
        long result = -1;
        try{
            throw new Exception("The function getVisualThreadIdForAndroidAsSafe() is not supported under not Android!!!");
        }catch(Exception ex){
            getAppLogger().logError(TAG, "", ex);
        }
        return result;
    }

    /**
     * Функция относится только к виндовой реализации (под андроид она например не входит!)
     */
    public boolean isFxApplicationThreadForWindowsAsSafe(){
        // True only when called on the JavaFX application thread.
        return Platform.isFxApplicationThread();
    }

    /**
     * Logger taken from the application wrapper held by Provider.
     */
    protected static IAppLogger getAppLogger() {
        return Provider.getAppWrapper().getAppLogger();
    }

    /**
     * One blink tick: toggles the style class on the FX thread, waits for the toggle, and returns
     * the remaining count. When the count reaches 0 it removes the class and cancels its own task.
     */
    protected Integer applyBlinkCore(final TimerTask timerTask, final Node node, final String styleClass, final Model<Integer> count) throws Exception {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
            Platform.runLater(()->{
                try {
                        if (node != null) {
                            final ObservableList<String> styles = node.getStyleClass();
                            if (styles.contains(styleClass)){
                                styles.remove(styleClass);
                            }else{
                                styles.add(styleClass);
                            }
                        }
                }catch (Throwable ex){
                    getAppLogger().logError(TAG, "", ex);
                }finally {
                    countDownLatch.countDown();
                }
            });
            ThreadUtils.getInstance().awaitFtCicle(countDownLatch);
            // Example: a count of 1 gives 0, which is the last tick.
            Integer result = count.getObject() - 1;
            if (result <= 0) {
                // Six toggles from applyBlink leave the class as it was before the blink; this
                // removal drops it in any case.
                Platform.runLater(() -> {
                    try {
                        if (node != null) {
                            node.getStyleClass().remove(styleClass);
                        }
                    } catch (Throwable ex) {
                        getAppLogger().logError(TAG, "", ex);
                    }
                });
                timerTask.cancel();
            }
            return result;
    }

    /**
     * Must be called off the FX thread; the ticks run on the Timer's own thread, each blocking
     * until the FX thread has applied its toggle.
     */
    protected void applyBlink(final Node node, final String styleClass) throws Exception {
        if (node != null){
            ThreadType.checkNoVisualThread();
            final Timer timer = new Timer();
            // Six ticks return 5, 4, 3, 2, 1, 0, and the task cancels itself on the tick that
            // reaches 0, about 2.55 s after scheduling; the timer and its thread stop then too.
            final Model<Integer> count = new Model<>(6);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        count.setObject(applyBlinkCore(this, node, styleClass, count));
                        if (count.getObject() <= 0) {
                            timer.cancel();
                        }
                    }catch(Throwable ex){
                        // On any failure the whole timer stops, so a node blinks no further after
                        // an error.
                        getAppLogger().logError(TAG, "", ex);
                        timer.cancel();
                    }
                }
            }, 50, 500);
        }
    }

    /**
     * красивая лампочка для ноды
     */
    public void applyBlinkAsSafe(final Node node, final String styleClass){
        // Same as applyBlink, with errors, including a call from the FX thread, logged instead of
        // thrown.
        try {
            applyBlink(node, styleClass);
        }catch(Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Null when the component is null or not in a scene; a scene not yet in a window also gives
     * null.
     */
    public Window getWindowByComponent(final Parent component){
        Window result = null;
        if ((component != null) && (component.getScene() != null)){
            result = component.getScene().getWindow();
        }
        return result;
    }

    /**
     * Replaces every style class with the one given and returns the same node, so creation and
     * styling can be chained.
     */
    public <T extends Node> T overrideStyle(T node, final String newStyle) throws Throwable{
        if (node != null) {
            final String caller = "overrideStyle";
            if (node.getScene() != null) {
                publishInMainThreadAsSafeWithWaiting(() -> {
                    overrideStyleCore(caller, node, newStyle);
                });
            } else {
                overrideStyleCore(caller, node, newStyle);
            }
        }
        return node;
    }

    private void overrideStyleCore(final String caller, final Node node, final String newStyle) throws Throwable {
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(caller, "overrideStyle");
        node.getStyleClass().clear();
        node.getStyleClass().add(newStyle);
    }

    /**
     * The new pane has no scene, so the style is applied on the calling thread.
     */
    public AnchorPane createAnchorPane(final String style) throws Throwable {
        AnchorPane pane = new AnchorPane();
        pane = overrideStyle(pane, style);
        return pane;
    }

    /**
     * Fixed-size pane: min, pref and max are all set to the given size.
     */
    public Pane createEmptyPane(final double width, final double height, final String style) throws Throwable {
        Pane pane = overrideStyle(new Pane(), style);
        applySizeForMinPrefMax(pane, width, height);
        return pane;
    }

    public Pane createEmptyPane(final PointFM size, final String style) throws Throwable {
        return createEmptyPane(size.getX(), size.getY(), style);
    }

    protected StyleController getStyleController(){
        return StyleController.getInstance();
    }

    /**
     * Функция позволит получить информацию о размерах узла, по аналогии как они были бы отображены,
     * --- не внося при этом новых пикселей! ---
     * Вызывать именно перед перемещением узла в основную сцену!!!
     */
    public PointFM getRealSizesWORealRepaint(final Parent node) throws Throwable{
        // Must run off the FX thread, because the layout below is posted to it and waited on.
        ThreadType.checkNoVisualThread();
        PointFM result = new PointFM(0, 0);
        try{
            if(node != null){
                // Wrapping the node in a StackPane takes it out of any parent it had.
                final StackPane stackPane = new StackPane(node);
                final Model<Scene> testScene = new Model(null);
                publishInMainThreadAsSafeWithWaiting(()->{
                    // Scene creation, CSS and layout must run on the FX thread. Bounds are read
                    // only after this call returns. The scene is never shown, so the pane is
                    // given its preferred size before the layout.
                    final Scene scene = getStyleController().createNewScene(stackPane);
                    testScene.setObject(scene);
                    stackPane.applyCss();
                    stackPane.autosize();
                    stackPane.layout();
                });
                // Read after the wait, so these bounds reflect the CSS and layout just done.
                final Bounds bounds = node.getBoundsInLocal();
                result.setX(bounds.getWidth());
                result.setY(bounds.getHeight());
                final Group replacement = new Group();
                // Swapping in an empty root detaches the StackPane from the test scene before the
                // scene is dropped from StyleController's list; the node itself stays inside the
                // StackPane until it is added elsewhere.
                testScene.getObject().setRoot(replacement);
                getStyleController().deleteSceneFromList(testScene.getObject());
            }
        } catch(Throwable ex){
            throw ex;
        }
        return result;
    }

    /**
     * CSS and, for parents, layout are applied on the FX thread and the call waits, so sizes read
     * afterwards are current.
     */
    public void forceRepaintWhenNodeInScene(final Node nodeFinal) {
        if (nodeFinal != null) {
            publishInMainThreadAsSafeWithWaiting(() -> {
                nodeFinal.applyCss();
                if (nodeFinal instanceof Parent){
                    final Parent parent = (Parent) nodeFinal;
                    parent.layout();
                }
            });
        }
    }

    /**
     * Similar to node.getBoundsInParent(), but with the bounds of all parents up to the root added.
     */
    public Bounds findBoundsInRoot(final Node node) {
        // Adds each ancestor's min offsets recursively up to the root. Example: a node at minX 10
        // in a parent at 30 in a root at 5 gets minX 45.
        final Bounds localBounds = node.getBoundsInParent();
        final Parent parent = node.getParent();
        if (parent != null) {
            final Bounds parentBounds = findBoundsInRoot(parent);
            return new BoundingBox(
                    localBounds.getMinX() + parentBounds.getMinX(),
                    localBounds.getMinY() + parentBounds.getMinY(),
                    localBounds.getMinZ() + parentBounds.getMinZ(),
                    localBounds.getWidth() + parentBounds.getDepth(),
                    localBounds.getHeight() + parentBounds.getDepth(),
                    localBounds.getDepth() + parentBounds.getDepth()
            );
        } else {
            return localBounds;
        }

    }

    /**
     * Walks from the node up through its parents, the node itself included. A null candidate
     * counts as found and returns true.
     */
    public boolean isInHierarchy(final Node node, final Node potentialHierarchyElement) {
        if (potentialHierarchyElement == null) {
            return true;
        }
        Node currentNode = node;
        while (currentNode != null) {
            if (currentNode == potentialHierarchyElement) {
                return true;
            }
            currentNode = currentNode.getParent();
        }
        return false;
    }

    public String getInfoAboutEventQueueAsSafe(final IAppLogger appLogger) {
        return "";
    }

    /**
     * One line with the screen count, then one line per screen with its bounds.
     */
    public StringBuilder getScreensDescription() {
        final StringBuilder sb = new StringBuilder("");
        sb.append("Доступно мониторов: " + Screen.getScreens().size());
        Screen.getScreens().forEach(screen -> sb.append("\n").append("Монитор: " + screen + ", Bounds: " + screen.getBounds()));
        return sb;
    }

    /**
     * Returns the first screen whose bounds contain the point, or null when none does.
     */
    public Screen tryFindScreenByCoordsOnly(final double x, final double y){
        Screen result = null;
        final Collection<Screen> screens = Screen.getScreens();
        for (final Screen screen : screens){
            final boolean contains = screen.getBounds().contains(x, y);
            if (contains == true){
                result = screen;
                break;
            }
        }
        return result;
    }

    public Screen getWindowScreen(final Stage stage) throws Throwable {
        // Must run on the FX thread. The primary screen is the result when any stage coordinate or
        // size is NaN or no screen matches.
        ThreadType.checkVisualThread();
        Screen result = Screen.getPrimary();
        if ((Double.isNaN(stage.getX()) == false) && (Double.isNaN(stage.getY()) == false) && (Double.isNaN(stage.getWidth()) == false) && (Double.isNaN(stage.getHeight()) == false)) {
            // The point tested is one pixel inside the window's top-left corner. Example: a stage
            // at x 1920 tests 1921, which lies on the screen that starts at 1920 in a side-by-side
            // pair.
            final double x = stage.getX() + 1l;
            final double y = stage.getY() + 1l;
            final Rectangle2D rectangle2D = new Rectangle2D(x, y, stage.getWidth(), stage.getHeight());
            String message = DevEnum.NEED_TO_REMOVE_BEFORE_COMMIT.getName() + ": getWindowScreen:" + String.format("\n rectangle2D = %s", rectangle2D.toString()) + "\n " + getScreensDescription();
            result = Screen.getScreens().stream()
                    .filter((screen) -> screen.getBounds().contains(x, y))
                    .findFirst()
                    .orElse(Screen.getPrimary());
        }
        return result;
    }

    public void openHyperlink(final String link) throws Throwable{
        // Must run on the FX thread; nothing opens when isDesktopSupported gives false, and errors
        // from opening the link are logged.
        ThreadType.checkVisualThread();
        if (isDesktopSupported() == true){
            try{
                PlatformProvider.getPlatformTools().openUrl(link);
            }catch(Throwable ex){
                getAppLogger().logError(TAG,"", ex);
            }
        }
    }

    /**
     * Визуальную часть можно пересоздавать, если компонент не освобождён и его окно отображается.
     */
    public boolean isEnableToReCreateVisualPanes(final Model<Boolean> disposedModel, final Parent currPane) {
        // A null model counts as not disposed; recreation is allowed only while the pane sits in a
        // window that is showing.
        boolean enable = false;
        boolean disposed = false;
        if (disposedModel != null) {
            disposed = disposedModel.getObject();
        }
        if (disposed == false) {
            final Window window = getWindowByComponent(currPane);
            if (window != null && window.isShowing()) {
                enable = true;
            }
        }
        return enable;
    }

    /**
     * The visibility change is applied on the FX thread and the call waits for it.
     */
    public void setVisibilityForNodeAsSafe(final Node node, final boolean visible) {
        if (node != null) {
            publishInMainThreadAsSafeWithWaiting(()->{
                node.setVisible(visible);
            });
        }
    }

    protected boolean isDesktopSupported() throws Throwable {
        ThreadType.checkVisualThread();
        final Desktop desktop = Desktop.getDesktop();
        boolean useDesktopBrowser = false;
        // When the visual utils report Windows or Linux the BROWSE check is skipped; other systems
        // need Desktop support for BROWSE.
        if ((MonitorStateSenderTask.getVisualUtils().isWindows() == true) || (MonitorStateSenderTask.getVisualUtils().isLinux() == true)) {
            useDesktopBrowser = true;
        } else {
            if (desktop.isSupported(Desktop.Action.BROWSE) == true) {
                useDesktopBrowser = true;
            }
        }
        return useDesktopBrowser;
    }

    /**
     * Must be called off the FX thread. Builds a clip from four overlapping rounded rectangles,
     * one per corner, where each overlap covers the inner rounded corners of the others.
     */
    public ImageView roundImage(final ImageView imageView, final Image image,
                                 final double imageWidth, final double imageHeight,
                                 double   topLeft, double   topRight, double   bottomRight, double   bottomLeft) throws Throwable{
        ThreadType.checkNoVisualThread();
        // JavaFX arc sizes are diameters, so each radius is doubled.
        topLeft *= 2.0;
        topRight *= 2.0;
        bottomRight *= 2.0;
        bottomLeft *= 2.0;
        final double width = imageWidth;
        final double height = imageHeight;

        // Example: a 100x60 image with radius 10 on each corner gives arcs 20, topEdgeHalf
        // (100-20-20)/2 = 30 and leftEdgeHalf (60-20-20)/2 = 10.
        final double topEdgeHalf = ((width - topLeft - topRight) / 2D);
        final double rightEdgeHalf = ((height - topRight - bottomRight) / 2D);
        final double bottomEdgeHalf = ((width - bottomLeft - bottomRight) / 2D);
        final double leftEdgeHalf = ((height - topLeft - bottomLeft) / 2D);

        // Continuing the example: each corner rectangle is 30+40 = 70 wide and 10+40 = 50 high, so
        // the top pair overlaps by 40 and the left pair by 40.
        final double topLeftWidth = topEdgeHalf + 2.0 * topLeft;
        final double topLeftHeight = leftEdgeHalf + 2.0 * topLeft;
        final double topLeftX = 0;
        final double topLeftY = 0;

        final double topRightWidth = topEdgeHalf + 2.0 * topRight;
        final double topRightHeight = rightEdgeHalf + 2.0 * topRight;
        // Right-side rectangles are aligned to the right edge: 100-70 = 30 in the example.
        final double topRightX = width - topRightWidth;
        final double topRightY = 0;

        final double bottomRightWidth = bottomEdgeHalf + 2.0 * bottomRight;
        final double bottomRightHeight = rightEdgeHalf + 2.0 * bottomRight;
        final double bottomRightX = width - bottomRightWidth;
        final double bottomRightY = height - bottomRightHeight;

        final double bottomLeftWidth = bottomEdgeHalf + 2.0 * bottomLeft;
        final double bottomLeftHeight = leftEdgeHalf + 2.0 * bottomLeft;
        final double bottomLeftX = 0;
        final double bottomLeftY = height - bottomLeftHeight;

        final Rectangle topLeftRect = new Rectangle(topLeftX, topLeftY, topLeftWidth, topLeftHeight);
        final Rectangle topRightRect = new Rectangle(topRightX, topRightY, topRightWidth, topRightHeight);
        final Rectangle bottomRightRect = new Rectangle(bottomRightX, bottomRightY, bottomRightWidth, bottomRightHeight);
        final Rectangle bottomLeftRect = new Rectangle(bottomLeftX, bottomLeftY, bottomLeftWidth, bottomLeftHeight);

        topLeftRect.setArcWidth(topLeft);
        topLeftRect.setArcHeight(topLeft);
        topRightRect.setArcWidth(topRight);
        topRightRect.setArcHeight(topRight);
        bottomRightRect.setArcWidth(bottomRight);
        bottomRightRect.setArcHeight(bottomRight);
        bottomLeftRect.setArcWidth(bottomLeft);
        bottomLeftRect.setArcHeight(bottomLeft);

        // The rectangles are built on the calling thread; only setting image and clip goes to the
        // FX thread.
        final Group clipGroup = new Group(topLeftRect, topRightRect, bottomRightRect, bottomLeftRect);

        publishInMainThreadAsSafeWithWaiting(() -> {
            imageView.setImage(image);
            imageView.setClip(clipGroup);
        });
        return imageView;
    }

    /**
     * Goes two levels up from the Java executable, e.g. from "/opt/jre/bin/java" to "/opt/jre",
     * and tries the 32-bit folder, then the 64-bit one. The result is empty when neither exists.
     */
    public String determineFullPathToJavaFXLibs(final String fullPathToJavaOrJavawAsStr) throws Throwable {
        String result = "";
        Path pathToJavafx32;
        Path pathToJavafx64;
        final Path fullPathToJavaOrJavawAsPath = Paths.get(fullPathToJavaOrJavawAsStr);
        pathToJavafx32 = fullPathToJavaOrJavawAsPath.getParent().getParent().resolve(JAVAFX_HOME_SHORT_32);
        boolean exists = pathToJavafx32.toFile().exists();
        String message = String.format("pathToJavafx32 = %s, exists = %s", pathToJavafx32, exists);
        System.out.println(message);

        if (exists == false) {
            pathToJavafx64 = fullPathToJavaOrJavawAsPath.getParent().getParent().resolve(JAVAFX_HOME_SHORT_64);
            exists = pathToJavafx64.toFile().exists();
            message = String.format("pathToJavafx64 = %s, exists = %s", pathToJavafx64, exists);
            System.out.println(message);

            if (exists == true) {
                result = pathToJavafx64.toString();
            }
        } else {
            result = pathToJavafx32.toString();
        }
        return result;
    }

    public void removeMeFromParent(final Node node) throws Throwable{
        // Must run off the FX thread. Only Pane parents are handled; another parent type, such as
        // a Group, throws.
        ThreadType.checkNoVisualThread();
        if (node != null) {
            final Parent parent = node.getParent();
            if (parent != null) {
                if (parent instanceof Pane) {
                    Pane pane = (Pane)parent;
                    // Removal from a parent that may be in a shown scene is done on the FX thread
                    // with waiting.
                    publishInMainThreadAsSafeWithWaiting(() -> {
                        pane.getChildren().remove(node);
                    });
                } else {
                    throw new Exception("OOPS! New Node type! You are must add this node type to handle!");
                }
            }
        }
    }

    public void releaseResourcesForLabel(Label label) throws Throwable{
        ThreadType.checkNoVisualThread();
        if (label != null) {

            if (label.getText() != null){
            }
            label.getFont();
            if (label.getStyleClass() != null){
                 final Label labelFinal = label;
                 // The label may still be in a shown scene, so its style is changed on the FX thread.
                 publishInMainThreadAsSafeWithWaiting(() -> labelFinal.getStyleClass().clear());
            }
            // Detaches the label after its style classes are cleared, then empties its text.
            removeMeFromParent(label);
            label.setText(null);
            label = null;
        }
    }

    /**
     * Debug only: builds bound node graphs in a background thread to provoke a fatal error
     * (exec in background thread => you cannot catch error from it)
     */
     public void generateFatalErrorToCrashCase2(){
        // Runs only when the build config enables debug crashes.
        final boolean enableToCrash = BuildConfigHelper.getInstance().isEnableCrushForDebug();
        if (enableToCrash == true) {
            AsyncRXTask.doInBackgroundAsSafe(() -> {
                final Text t = new Text("x");
                final HBox h = new HBox(t);
                final Group g = new Group(h);
                final Line l = new Line();
                Callable<Double> func = new Callable<Double>() {
                    @Override
                    public Double call() throws Exception{
                        Double result = 0.0;
                        try {
                            result = g.layoutBoundsProperty().get().getWidth();
                        } catch (Throwable ex) {
                            // Errors inside the binding are passed to the current thread's
                            // uncaught-exception handler rather than returned.
                            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                        }
                        return result;
                    }
                };
                // Line end tracks the group width, so any change in the group's layout bounds
                // recomputes the binding.
                final DoubleBinding innerWidth = Bindings.createDoubleBinding(func, g.layoutBoundsProperty());
                l.endXProperty().bind(innerWidth);
                final VBox v = new VBox(l, g);
                v.boundsInLocalProperty().addListener((observable, oldBounds, newBounds) -> {
                });
                final Group g2 = new Group(v);
                g2.layoutBoundsProperty().addListener((observable, oldBounds, newBounds) -> {
                });
                // Removing the text changes the bounds of the bound nodes and their listeners on a
                // background thread, not the FX thread.
                h.getChildren().remove(t);
            });
        }
     }

}
