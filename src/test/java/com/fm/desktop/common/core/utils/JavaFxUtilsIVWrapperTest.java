/*
 * Runs JavaFxUtilsIVWrapper's dispatch and node helpers with a real GUI. One test publishes work
 * from the test thread to the FX thread and to the EDT, checking that each waiting call blocks
 * until its runnable ends. Another measures nodes that are never shown. The third changes nodes of
 * a shown stage from the test thread and then reads the results back on the FX thread. All tests
 * share one TestCaller started with a GUI before any of them runs.
 */
package com.fm.desktop.common.core.utils;

import com.fm.desktop.common.TestCaller;
import com.fm.libcore4all.core.PointFM;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A3 with GUI, A4: dispatch to the JavaFX thread and the EDT; node helpers on real nodes under Xvfb. */
class JavaFxUtilsIVWrapperTest {

    @BeforeAll
    static void startCaller() throws Exception {
        // Started once for the class with a GUI, so the FX toolkit and the EDT exist for every
        // test.
        TestCaller.start(true);
    }

    @Test
    void workerPublishRunsOnUiThreadsAndWaits() throws Throwable {
        // Synchronized because the runnables append from the FX thread and from the EDT while the
        // test thread reads the list.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        JavaFxUtilsIVWrapper.getInstance().publishInMainThreadAsSafeWithWaiting(() -> {
            // The sleep gives the check weight: if the publish returned before the runnable ended,
            // the list would still be empty at the assertion below.
            Thread.sleep(100);
            // Records the thread's name instead of "fx" when run elsewhere, so a failure shows
            // where the runnable ran.
            ran.add(Platform.isFxApplicationThread() ? "fx" : Thread.currentThread().getName());
        });
        assertEquals(List.of("fx"), ran);
        SwingUtilitesIV.getInstance().invokeLaterAsSafeWithWaiting(() -> {
            Thread.sleep(100);
            ran.add(SwingUtilities.isEventDispatchThread() ? "edt" : Thread.currentThread().getName());
        });
        assertEquals(List.of("fx", "edt"), ran);

        CompletableFuture<Boolean> onFx = new CompletableFuture<>();
        // The scheduler call doesn't wait, so the thread check comes back through a future with a
        // five-second limit.
        UiSchedulerWrapper.getInstance().getUIScheduler().scheduleDirect(() -> onFx.complete(Platform.isFxApplicationThread()));
        assertTrue(onFx.get(5, TimeUnit.SECONDS));
    }

    @Test
    void nodeMeasuresTheSizeItWouldBeShownAt() throws Throwable {
        Region region = new Region();
        region.setPrefSize(150, 70);
        Label label = new Label("a label whose text is wide enough to be cut to dots");

        // Each node is wrapped in a VBox that is never put in a scene; the region must report
        // exactly its preferred 150 x 70.
        PointFM regionSize = JavaFxUtilsIVWrapper.getInstance().getRealSizesWORealRepaint(new VBox(region));
        PointFM labelSize = JavaFxUtilsIVWrapper.getInstance().getRealSizesWORealRepaint(new VBox(label));

        assertEquals(List.of(150.0, 70.0), List.of(regionSize.getX(), regionSize.getY()));
        // Loose bounds because the label's size depends on its text and font; the message prints
        // the measured size.
        assertTrue(labelSize.getX() > 200 && labelSize.getY() > 10, labelSize.getX() + " x " + labelSize.getY());
    }

    @Test
    void nodeHelpersChangeShownNodes() throws Throwable {
        JavaFxUtilsIVWrapper fx = JavaFxUtilsIVWrapper.getInstance();
        Region region = new Region();
        region.getStyleClass().addAll("a", "b");
        ImageView view = new ImageView();
        Label label = new Label("shown");
        label.getStyleClass().add("c");
        List<Boolean> labelStyledOnFxThread = new CopyOnWriteArrayList<>();
        // Records, for each change to the label's style classes, whether it happened on the FX
        // thread; releasing the label must cause exactly one such change, on that thread.
        label.getStyleClass().addListener((javafx.collections.ListChangeListener<String>) c ->
                labelStyledOnFxThread.add(Platform.isFxApplicationThread()));
        AnchorPane root = new AnchorPane(region, view, label);
        // The stage is built and shown on the FX thread, and TestCaller.onFx hands it back to the
        // test thread.
        Stage stage = TestCaller.onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(root, 300, 200));
            s.show();
            return s;
        });
        // An empty 100 x 60 image; only its size and identity are checked.
        Image image = new WritableImage(100, 60);

        // These helpers are called from the test thread on nodes of a shown stage; all checks run
        // afterwards in a later onFx call.
        fx.applySizeForMinPrefMax(region, 120, 80);
        fx.overrideStyle(region, "only-style");
        // A null bottom anchor leaves that side unset, as the null in the same place of the check
        // shows.
        fx.setAnchors(root, region, 1.0, 2.0, null, 4.0);
        // Corner radii of 10 give arc widths of 20 in the first clip rectangle; the clip is a
        // group of four rectangles spanning the whole 100 x 60 image.
        fx.roundImage(view, image, 100, 60, 10, 10, 10, 10);
        // Releasing the label takes it off its parent and changes its style classes once.
        fx.releaseResourcesForLabel(label);

        TestCaller.onFx(() -> {
            assertEquals(List.of(120.0, 120.0, 120.0, 80.0, 80.0, 80.0), List.of(region.getMinWidth(), region.getPrefWidth(),
                    region.getMaxWidth(), region.getMinHeight(), region.getPrefHeight(), region.getMaxHeight()));
            assertEquals(List.of("only-style"), region.getStyleClass());
            assertEquals(Arrays.asList(1.0, 2.0, null, 4.0), Arrays.asList(AnchorPane.getTopAnchor(region),
                    AnchorPane.getRightAnchor(region), AnchorPane.getBottomAnchor(region), AnchorPane.getLeftAnchor(region)));
            Group clip = (Group) view.getClip();
            assertSame(image, view.getImage());
            assertEquals(4, clip.getChildren().size());
            assertEquals(20, ((Rectangle) clip.getChildren().get(0)).getArcWidth());
            assertEquals(100, clip.getLayoutBounds().getWidth());
            assertEquals(60, clip.getLayoutBounds().getHeight());
            assertFalse(root.getChildren().contains(label));
            assertEquals(List.of(true), labelStyledOnFxThread, "a shown label's style changes on the FX thread");
            // Hidden within the same FX call, after every check above passed.
            stage.hide();
            return null;
        });
    }
}
