/*
 * Routes each call to one of two delegates picked once, when the object is built: a
 * JavaFxUtilsIVInner when a GUI is shown, or a JavaFxUtilsIVVoid otherwise. initMe must run before
 * getInstance returns anything but null, and the showGui value of that first call fixes the mode
 * for the rest of the process. Each method checks the GUI delegate first and then the headless
 * one. Where the headless branch is empty, the method returns its local default (0, -1, false,
 * null or an empty string) or does nothing. A few getters fall back to a shared singleton or a
 * locally built object when the delegate returns null.
 */
package com.fm.desktop.common.core.utils;

import com.fm.desktop.common.core.StyleController;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.PointFM;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithThrow;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;

import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.css.Styleable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Обертка над инструментарием JavaFX: при показе GUI делегирует в JavaFxUtilsIVInner, иначе в JavaFxUtilsIVVoid
 */
public class JavaFxUtilsIVWrapper implements VisualUtils {
  private static final String TAG = JavaFxUtilsIVWrapper.class.getName();
  /**
   * After the constructor exactly one of these two fields is non-null, so every method below takes
   * exactly one branch.
   */
  private JavaFxUtilsIVInner javaFxUtilsIVInner = null;
  private JavaFxUtilsIVVoid javaFxUtilsIVVoid = null;
  /**
   * Process-wide instance created lazily by initMe; getInstance only reads it and never creates
   * it.
   */
  private static JavaFxUtilsIVWrapper javaFxUtilsIVWrapper = null;

  /**
   * Returns null until initMe has been called at least once.
   */
  public static JavaFxUtilsIVWrapper getInstance() {
    return javaFxUtilsIVWrapper;
  }

  /**
   * Only the first call builds the instance. A later call with a different showGui returns the
   * same object and keeps the mode chosen the first time.
   */
  public static JavaFxUtilsIVWrapper initMe(boolean showGui) {
    if(javaFxUtilsIVWrapper == null) {
      javaFxUtilsIVWrapper = new JavaFxUtilsIVWrapper(showGui);
    }
    return javaFxUtilsIVWrapper;
  }

  /**
   * Private so that the only way to get an instance is through initMe. The fixed caller string is
   * handed to whichever delegate is built.
   */
  private JavaFxUtilsIVWrapper(boolean showGui) {
    String caller = "JavaFxUtilsIVWrapper";
    if(showGui) {
      javaFxUtilsIVInner = new JavaFxUtilsIVInner(caller);
    } else {
      javaFxUtilsIVVoid = new JavaFxUtilsIVVoid(caller);
    }
  }


  /**
   * With no GUI the result stays at the (0.0, 0.0) point created here.
   */
  public PointFM getActualSizesFromBoundsInParent(Node node) {
    PointFM result = new PointFM(0.0, 0.0);
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getActualSizesFromBoundsInParent(node);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Without a GUI this returns 0 whatever node is passed.
   */
  public double getActualWidth(Region node) {
    double result = 0;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getActualWidth(node);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  public double getActualHeight(Region node) {
    double result = 0;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getActualHeight(node);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Always false without a GUI, so headless callers treat every mouse event as hitting none of the
   * given nodes.
   */
  public boolean isIntersectEventWithNode(MouseEvent event, Node... nodes) {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isIntersectEventWithNode(event, nodes);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * -1 is the no-GUI answer, matching the usual "not found" value for an index.
   */
  public int getChildIndexInParent(Parent parent, Node child) {
    int result = -1;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getChildIndexInParent(parent, child);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Without a GUI this is a no-op; callers get no error and no change to the node.
   */
  public void applyFastSpeed(Node control) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.applyFastSpeed(control);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Exceptions from the GUI delegate pass straight through; the headless path cannot throw here.
   */
  public void applySizeForMinPrefMax(Region control, double width, double height) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.applySizeForMinPrefMax(control, width, height);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  public void applySizeForMinPrefMax(Region control, PointFM pointFM) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.applySizeForMinPrefMax(control, pointFM);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Both delegates are asked. If the chosen one returns null, the shared OSValidator instance is
   * used, so callers never get null.
   */
  protected com.fm.libcore4all.utils.OSValidator getOSValidator() {
    OSValidator result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getOSValidator();
    } else if(javaFxUtilsIVVoid != null) {
      result = javaFxUtilsIVVoid.getOSValidator();
    }
    return result != null ? result : OSValidator.getInstance();
  }

  /**
   * Same fallback rule as getOSValidator: a null from the delegate is replaced by the shared
   * JavaSystemProps instance.
   */
  protected com.fm.libcore4all.utils.JavaSystemProps getJavaSystemProps() {
    JavaSystemProps result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getJavaSystemProps();
    } else if(javaFxUtilsIVVoid != null) {
      result = javaFxUtilsIVVoid.getJavaSystemProps();
    }
    return result != null ? result : JavaSystemProps.getInstance();
  }

  /**
   * Only the GUI delegate adjusts the library path; in headless mode the call does nothing, even
   * if showGui is true.
   */
  public void correctJavaLibPathWhenStartingAsSafe(com.fm.libcore4all.core.interfaces.IAppLogger appLogger, boolean showGui) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.correctJavaLibPathWhenStartingAsSafe(appLogger, showGui);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Forwarded in both modes, so the headless delegate also receives the useRealInit flag.
   */
  public void initJavaFxThread(boolean useRealInit) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.initJavaFxThread(useRealInit);
    } else if(javaFxUtilsIVVoid != null) {
      javaFxUtilsIVVoid.initJavaFxThread(useRealInit);
    }
  }

  /**
   * If the delegate yields null, or in headless mode, a plain ImageView of the image is returned
   * without fitWidth and fitHeight applied.
   */
  public ImageView createImageView(Image image, double fitWidth, double fitHeight) {
    ImageView result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.createImageView(image, fitWidth, fitHeight);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result != null ? result : new ImageView(image);
  }

  /**
   * Posting to the main thread is forwarded in both modes, so runnables still run headless, in
   * whatever way JavaFxUtilsIVVoid chooses.
   */
  @Override
  public void publishInMainThreadAsSafeWithWaiting(RunnableWithThrow runnable) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.publishInMainThreadAsSafeWithWaiting(runnable);
    } else if(javaFxUtilsIVVoid != null) {
      javaFxUtilsIVVoid.publishInMainThreadAsSafeWithWaiting(runnable);
    }
  }

  public void publishInMainThreadAsSafeStrongLater(RunnableWithThrow runnable) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.publishInMainThreadAsSafeStrongLater(runnable);
    } else if(javaFxUtilsIVVoid != null) {
      javaFxUtilsIVVoid.publishInMainThreadAsSafeStrongLater(runnable);
    }
  }

  public void publishInMainThreadAsSafe(RunnableWithThrow runnable) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.publishInMainThreadAsSafe(runnable);
    } else if(javaFxUtilsIVVoid != null) {
      javaFxUtilsIVVoid.publishInMainThreadAsSafe(runnable);
    }
  }

  /**
   * The latch is passed on unchanged; any countDown happens inside the delegate.
   */
  protected void runForRunableAsSafe(com.fm.libcore4all.core.interfaces.RunnableWithThrow runnable, java.util.concurrent.CountDownLatch countDownLatch) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.runForRunableAsSafe(runnable, countDownLatch);
    } else if(javaFxUtilsIVVoid != null) {
      javaFxUtilsIVVoid.runForRunableAsSafe(runnable, countDownLatch);
    }
  }

  /**
   * Forwarded in both modes, so callers may invoke it whether or not a GUI exists.
   */
  public void waitForIdleForFXThread() {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.waitForIdleForFXThread();
    } else if(javaFxUtilsIVVoid != null) {
      javaFxUtilsIVVoid.waitForIdleForFXThread();
    }
  }

  /**
   * Headless mode returns at once without waiting or throwing, whatever maxTimeToWait is.
   */
  public void waitUntilStageWillShowing(Stage primaryStage, long maxTimeToWait) throws Exception {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.waitUntilStageWillShowing(primaryStage, maxTimeToWait);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Both delegates decide the timeout; false is returned only if neither exists.
   */
  protected boolean isNeedToThrow(long timeStart, long maxTimeToWait) {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isNeedToThrow(timeStart, maxTimeToWait);
    } else if(javaFxUtilsIVVoid != null) {
      result = javaFxUtilsIVVoid.isNeedToThrow(timeStart, maxTimeToWait);
    }
    return result;
  }

  /**
   * Hover handlers are attached only in GUI mode; headless, the image view keeps whatever image it
   * already has.
   */
  public void addHoverFuncs(Node nodeToAddEventHandlers, ImageView imageView, Image imageNormal, Image imageHover) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.addHoverFuncs(nodeToAddEventHandlers, imageView, imageNormal, imageHover);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Headless mode reports every bounds value as not valid.
   */
  public boolean isValidBounds(Bounds newValue) {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isValidBounds(newValue);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Anchors are set only by the GUI delegate; headless, the child is left as it is.
   */
  public void setAnchors(AnchorPane parent, Node child, Double topAnchor, Double rightAnchor, Double bottomAnchor, Double leftAnchor) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.setAnchors(parent, child, topAnchor, rightAnchor, bottomAnchor, leftAnchor);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  public void exchange2NodesAtStackPane(Node nodeToBack, Node nodeToFront) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.exchange2NodesAtStackPane(nodeToBack, nodeToFront);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * The three style-class methods below change the Styleable only in GUI mode.
   */
  public void exchangeClassForColumn(Styleable column, String classToRemove, String classToAdd) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.exchangeClassForColumn(column, classToRemove, classToAdd);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  public void addClassIfClassIsApsent(Styleable column, String classToAdd) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.addClassIfClassIsApsent(column, classToAdd);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  public void removeClassIfClassIsExists(Styleable column, String classToAdd) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.removeClassIfClassIsExists(column, classToAdd);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }


  /**
   * OS checks are forwarded in both modes, so the answer does not depend on showGui.
   */
  @Override
  public boolean isWindows() {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isWindows();
    } else if(javaFxUtilsIVVoid != null) {
      result = javaFxUtilsIVVoid.isWindows();
    }
    return result;
  }

  public boolean isAndroid() {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isAndroid();
    } else if(javaFxUtilsIVVoid!= null) {
      result = javaFxUtilsIVVoid.isAndroid();
    }
    return result;
  }


  @Override
  public boolean isLinux() {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isLinux();
    } else if(javaFxUtilsIVVoid != null) {
      result = javaFxUtilsIVVoid.isLinux();
    }
    return result;
  }

  /**
   * -1 is returned only when neither delegate exists; otherwise the chosen delegate's value is
   * passed through.
   */
  public long getVisualThreadIdForAndroidAsSafe() {
    long result = -1;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getVisualThreadIdForAndroidAsSafe();
    } else if(javaFxUtilsIVVoid != null) {
      result = javaFxUtilsIVVoid.getVisualThreadIdForAndroidAsSafe();
    }
    return result;
  }

  public boolean isFxApplicationThreadForWindowsAsSafe() {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isFxApplicationThreadForWindowsAsSafe();
    } else if(javaFxUtilsIVVoid != null) {
      result = javaFxUtilsIVVoid.isFxApplicationThreadForWindowsAsSafe();
    }
    return result;
  }

  /**
   * Calls static getAppLogger on the delegate class chosen by which field is set. When it yields
   * null, the logger from Provider's app wrapper is used instead.
   */
  protected com.fm.libcore4all.core.interfaces.IAppLogger getAppLogger() {
    IAppLogger result = null;
    if(javaFxUtilsIVInner != null) {
      result = JavaFxUtilsIVInner.getAppLogger();
    } else if(javaFxUtilsIVVoid != null) {
      result = JavaFxUtilsIVVoid.getAppLogger();
    }
    return result != null ? result : Provider.getAppWrapper().getAppLogger();
  }

  /**
   * Headless mode returns null, not a count, so callers must handle a null Integer.
   */
  protected Integer applyBlinkCore(TimerTask timerTask, Node node, String styleClass, Model<Integer> count) throws Exception {
    Integer result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.applyBlinkCore(timerTask, node, styleClass, count);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  protected void applyBlink(Node node, String styleClass) throws Exception {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.applyBlink(node, styleClass);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Headless mode does no blinking and raises nothing.
   */
  public void applyBlinkAsSafe(Node node, String styleClass) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.applyBlinkAsSafe(node, styleClass);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Headless mode returns null, so callers need a null check before using the Window.
   */
  public Window getWindowByComponent(Parent component) {
    Window result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getWindowByComponent(component);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Headless mode returns null, not the node passed in, so the result cannot be chained blindly.
   */
  public <T extends Node> T overrideStyle(T node, String newStyle) throws Throwable {
    T result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.overrideStyle(node, newStyle);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Pane factories return null without a GUI; nothing is built.
   */
  public AnchorPane createAnchorPane(String style) throws Throwable {
    AnchorPane result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.createAnchorPane(style);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  public Pane createEmptyPane(double width, double height, String style) throws Throwable {
    Pane result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.createEmptyPane(width, height, style);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  public Pane createEmptyPane(PointFM size, String style) throws Throwable {
    Pane result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.createEmptyPane(size, style);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * A null StyleController from the delegate is replaced by the shared StyleController instance.
   */
  protected StyleController getStyleController() {
    StyleController result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getStyleController();
    } else if(javaFxUtilsIVVoid != null) {
      result = javaFxUtilsIVVoid.getStyleController();
    }
    return result != null ? result : StyleController.getInstance();
  }

  /**
   * Headless mode returns null rather than a zero size.
   */
  public PointFM getRealSizesWORealRepaint(Parent node) throws Throwable {
    PointFM result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getRealSizesWORealRepaint(node);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Without a GUI nothing is repainted.
   */
  public void forceRepaintWhenNodeInScene(Node nodeFinal) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.forceRepaintWhenNodeInScene(nodeFinal);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Headless callers get null bounds.
   */
  public Bounds findBoundsInRoot(Node node) {
    Bounds result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.findBoundsInRoot(node);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Headless mode answers false for every pair of nodes.
   */
  public boolean isInHierarchy(Node node, Node potentialHierarchyElement) {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isInHierarchy(node, potentialHierarchyElement);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  public String getInfoAboutEventQueueAsSafe(IAppLogger appLogger) {
    String result = "";
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getInfoAboutEventQueueAsSafe(appLogger);
    } else if(javaFxUtilsIVVoid != null) {
      result = javaFxUtilsIVVoid.getInfoAboutEventQueueAsSafe(appLogger);
    }
    return result;
  }

  /**
   * The fallback builds text from the JavaFX Screen list. With two screens it gives "Доступно
   * мониторов: 2" followed by one "\nМонитор: …, Bounds: …" line per screen.
   */
  public StringBuilder getScreensDescription() {
    StringBuilder result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getScreensDescription();
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result != null ? result : new StringBuilder("Доступно мониторов: " + Screen.getScreens().size()).append(Screen.getScreens().stream().map(screen -> "\nМонитор: " + screen + ", Bounds: " + screen.getBounds()).collect(Collectors.joining()));
  }

  /**
   * Null in headless mode, so no screen is matched for any coordinates.
   */
  public Screen tryFindScreenByCoordsOnly(double x, double y) {
    Screen result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.tryFindScreenByCoordsOnly(x, y);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  public Screen getWindowScreen(Stage stage) throws Throwable {
    Screen result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.getWindowScreen(stage);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Links are opened only by the GUI delegate; headless, the call has no effect.
   */
  public void openHyperlink(String link) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.openHyperlink(link);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Headless mode always answers false, so panes are never re-created without a GUI.
   */
  public boolean isEnableToReCreateVisualPanes(Model<Boolean> disposedModel, Parent currPane) {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isEnableToReCreateVisualPanes(disposedModel, currPane);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  public void setVisibilityForNodeAsSafe(Node pane, boolean visible) {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.setVisibilityForNodeAsSafe(pane, visible);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Reports false in headless mode without asking the delegate.
   */
  protected boolean isDesktopSupported() throws Throwable {
    boolean result = false;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.isDesktopSupported();
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Headless mode returns null, not the ImageView passed in.
   */
  public ImageView roundImage(ImageView imageView, Image image, double imageWidth, double imageHeight, double topLeft, double topRight, double bottomRight, double bottomLeft) throws Throwable {
    ImageView result = null;
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.roundImage(imageView, image, imageWidth, imageHeight, topLeft, topRight, bottomRight, bottomLeft);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * The empty string is the headless answer, not null.
   */
  public String determineFullPathToJavaFXLibs(String fullPathToJavaOrJavawAsStr) throws Throwable {
    String result = "";
    if(javaFxUtilsIVInner != null) {
      result = javaFxUtilsIVInner.determineFullPathToJavaFXLibs(fullPathToJavaOrJavawAsStr);
    } else if(javaFxUtilsIVVoid != null) {

    }
    return result;
  }

  /**
   * Node detach and label cleanup below run only in GUI mode.
   */
  public void removeMeFromParent(Node node) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.removeMeFromParent(node);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  public void releaseResourcesForLabel(Label label) throws Throwable {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.releaseResourcesForLabel(label);
    } else if(javaFxUtilsIVVoid != null) {

    }
  }

  /**
   * Has no headless branch at all; without a GUI the call does nothing.
   */
  public void generateFatalErrorToCrashCase2() {
    if(javaFxUtilsIVInner != null) {
      javaFxUtilsIVInner.generateFatalErrorToCrashCase2();
    }
  }

}
