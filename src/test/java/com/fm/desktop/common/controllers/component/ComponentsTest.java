/*
 * Builds the small widgets, the preloader, the playlist picture and the skin images, shows them in
 * stages whose scenes StyleController makes, and reads back their computed styles, sizes and
 * rendered pixels. The checks that depend on rendering take snapshots on the FX thread. Resizes
 * are awaited by polling, because the fit sizes follow the pane asynchronously. The test images
 * are generated 20x20 PNGs in solid colours, written either to the file cache or to the skin
 * folder so that the loaders find them there. Windows are hidden after every test.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.enums.CircleButtonType;
import com.fm.desktop.common.core.enums.ImageSourceEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** B5-B7: the small widgets, the preloader, the playlist picture and the skin images, shown under Xvfb. */
class ComponentsTest {

    /**
     * A classpath image used as the fallback source; the test expects it to load 175 pixels wide.
     */
    private static final String LOGO = "app/assets/images/newLogo2023.png";

    @BeforeAll
    static void startCaller() throws Exception {
        TestCaller.start(true);
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestCaller.hideAllWindows();
    }

    @Test
    void b5WidgetsTakeTheirStylesAndPreloaderSwallowsMouse() throws Throwable {
        CircleButton button = CircleButton.createInstance(CircleButtonType.CROSS_BUTTON_WITH_BORDER);
        EmptyPaneWithRoundedCorners empty = EmptyPaneWithRoundedCorners.createInstance(80, 30, 12);
        CommonPreloaderPane preloader = CommonPreloaderPane.createInstance();

        TestCaller.onFx(() -> {
            // The preloader comes after the HBox in the StackPane, so it lies on top and covers
            // both widgets.
            StackPane root = new StackPane(new HBox(button, empty), preloader);
            List<Object> reached = new ArrayList<>();
            // Records the target of every press that bubbles up to the root; an empty handler
            // chain below would let each press reach it.
            root.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> reached.add(e.getTarget()));
            show(root, 300, 200);

            assertEquals(List.of("root-pane-cross-with-border"), button.getStyleClass());
            // A width of 52 with a corner radius of 26 makes the button a circle: the radius is
            // half the width.
            assertEquals(52, button.getWidth());
            BackgroundFill buttonFill = button.getBackground().getFills().get(0);
            assertEquals(Color.web("#3c3c3c"), buttonFill.getFill());
            assertEquals(26, buttonFill.getRadii().getTopLeftHorizontalRadius());
            assertEquals(Color.WHITE, button.getBorder().getStrokes().get(0).getTopStroke());

            BackgroundFill emptyFill = empty.getBackground().getFills().get(0);
            assertEquals(Color.WHITE, emptyFill.getFill());
            assertEquals(12, emptyFill.getRadii().getTopLeftHorizontalRadius());
            assertEquals(80, empty.getWidth());
            assertEquals(30, empty.getHeight());

            assertEquals(root.getWidth(), preloader.getWidth());
            assertEquals(Color.rgb(0, 0, 0, 0.6), preloader.getBackground().getFills().get(0).getFill());
            // Fired directly at the button's centre (26, 26), so the press bubbles up to the root
            // and gets recorded.
            button.fireEvent(press(button, 26, 26));
            assertEquals(List.of(button), reached, "a press on an uncovered node reaches the parent");
            // The press is fired on the preloader itself. Its handler must consume the press, so
            // the list still holds only the button.
            preloader.fireEvent(press(preloader, 26, 26));
            assertEquals(List.of(button), reached, "the preloader swallows the press");
            return null;
        });
    }

    @Test
    void b6PlaylistPictureShowsBytesOrCachedImageElseDefault() throws Throwable {
        RoundedPlaylistPicture picture = RoundedPlaylistPicture.createInstance();
        // Kept for identity checks below: resetting must restore this exact fill object, not just
        // an equal one.
        Object defaultFill = picture.getFill();
        File images = new File(Config.getFileCacheFolder(), "images");
        images.mkdirs();
        // The cache entry's file name is the playlist id that is looked up later.
        Files.write(new File(images, "blue").toPath(), png(java.awt.Color.BLUE));

        picture.updatePlaylistImageByBytes(png(java.awt.Color.RED));
        // (30, 30) lies well inside the picture and shows the image colour. (1, 1) lies in the
        // clipped corner, and the transparent snapshot fill shows through there.
        assertEquals(Color.RED, TestCaller.onFx(() -> pixel(picture, 30, 30)));
        assertEquals(Color.TRANSPARENT, TestCaller.onFx(() -> pixel(picture, 1, 1)), "rounded corner");
        picture.updatePlaylistImageByBytes(null);
        assertSame(defaultFill, picture.getFill(), "no bytes");

        picture.updatePlaylistImageByPlaylistId("blue");
        assertEquals(Color.BLUE, TestCaller.onFx(() -> pixel(picture, 30, 30)));
        // An id with no file in the cache falls back to the default fill, just as null bytes do.
        picture.updatePlaylistImageByPlaylistId("missing");
        assertSame(defaultFill, picture.getFill(), "id not in the cache");
    }

    @Test
    void b7SkinImagesPreferTheSkinFolderAndFollowThePaneSize() throws Throwable {
        // A skin file named back.png makes the loaders below prefer the skin folder. absent.png is
        // not there, so that loader falls back to the LOGO resource.
        Files.write(new File(Config.getSkinFolder(), "back.png").toPath(), png(java.awt.Color.BLUE));
        ResizableBackImage back = ResizableBackImage.createInstance(Provider.getAppLogger(), LOGO, "back.png");
        ResizableBackImage backNoSkin = ResizableBackImage.createInstance(Provider.getAppLogger(), LOGO, "absent.png");
        ResizableCentralPartImage central = ResizableCentralPartImage.createInstance(Provider.getAppLogger(), LOGO, "back.png", 10);
        assertEquals(ImageSourceEnum.SKIN_FOLDER, back.getImageSourceEnum());
        assertEquals(ImageSourceEnum.RESOURCES, backNoSkin.getImageSourceEnum());
        assertEquals(ImageSourceEnum.SKIN_FOLDER, central.getImageSourceEnum());
        assertEquals(175, ((ImageView) backNoSkin.getContent()).getImage().getWidth());
        // With no resource and no skin file, the source is NOTHING and the ImageView holds no
        // image.
        ResizableBackImage backNoImage = ResizableBackImage.createInstance(Provider.getAppLogger(), null, "absent.png");
        assertEquals(ImageSourceEnum.NOTHING, backNoImage.getImageSourceEnum());
        assertNull(((ImageView) backNoImage.getContent()).getImage());

        Stage stage = TestCaller.onFx(() -> {
            StackPane centre = new StackPane(central);
            // 50 on each side: when the stage grows to 500x400, the central pane gets 400x300,
            // which the central image's fit is expected to match.
            centre.setPadding(new Insets(50));
            return show(new StackPane(back, centre), 300, 200);
        });
        TestCaller.onFx(() -> {
            assertEquals(ScrollPane.ScrollBarPolicy.NEVER, back.getHbarPolicy());
            stage.setWidth(500);
            stage.setHeight(400);
            return null;
        });

        ImageView backView = (ImageView) back.getContent();
        // The square image in a 500x400 pane is expected at 500x500, the larger side, so it covers
        // the whole pane. The int casts ignore fractional fit sizes.
        waitUntil(() -> (int) backView.getFitWidth() == 500 && (int) backView.getFitHeight() == 500);
        ImageView centralView = (ImageView) central.getContent();
        waitUntil(() -> centralView.getFitWidth() == 400 && centralView.getFitHeight() == 300);
        TestCaller.onFx(() -> {
            assertEquals(500, back.getWidth());
            assertEquals(400, central.getWidth());
            // The centre of the back pane shows the blue skin image, not the logo.
            assertEquals(Color.BLUE, pixel(back, 250, 200));
            return null;
        });
    }

    /** A stage whose scene is made by StyleController, so it carries the registered stylesheets. */
    private static Stage show(Parent root, double width, double height) {
        Scene scene;
        try {
            scene = StyleController.getInstance().createNewScene(root, width, height, Color.BLACK);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.show();
        // Applying CSS and layout right away makes sizes and backgrounds readable within the same
        // FX call that asserts them.
        root.applyCss();
        root.layout();
        return stage;
    }

    private static MouseEvent press(Node node, double x, double y) {
        // Converts node-local coordinates to scene and screen positions, so the event looks as if
        // it were delivered at that point of the node.
        var scene = node.localToScene(x, y);
        var screen = node.localToScreen(x, y);
        // Only the primary button is held; the event is not synthesized and is still since press,
        // with no pick result.
        return new MouseEvent(MouseEvent.MOUSE_PRESSED, scene.getX(), scene.getY(), screen.getX(), screen.getY(),
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null);
    }

    private static Color pixel(Node node, int x, int y) {
        SnapshotParameters params = new SnapshotParameters();
        // A transparent fill keeps areas outside a clip reading as TRANSPARENT instead of the
        // default white.
        params.setFill(Color.TRANSPARENT);
        // Snapshots must be taken on the FX thread, which is why every caller wraps this in
        // TestCaller.onFx.
        return node.snapshot(params, null).getPixelReader().getColor(x, y);
    }

    private static byte[] png(java.awt.Color color) throws Exception {
        // An opaque 20x20 image of a single colour, so any pixel taken from inside it has that
        // colour.
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checks every 50 ms on the FX thread and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!TestCaller.onFx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
