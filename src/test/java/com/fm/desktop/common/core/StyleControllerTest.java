/*
 * Registers one stylesheet, makes a scene through StyleController, and then registers a second
 * one. The existing scene must carry both, in the order they were registered, and the later sheet
 * must style the root's background. The test also loads the app icon from the classpath and reads
 * a resource whose name contains a space, from a file it writes into the test classes folder and
 * deletes afterwards.
 */
package com.fm.desktop.common.core;

import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.helpers.ResourceHelper;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A5: scenes made by the controller carry every registered stylesheet, also one added later; images load from the classpath. */
class StyleControllerTest {

    @Test
    void scenesCarryEveryStylesheetAndImagesLoad() throws Throwable {
        TestCaller.start(true);
        StyleController styles = StyleController.getInstance();
        StackPane root = new StackPane();
        root.getStyleClass().add("root-stack-pane");

        // Registered before the scene exists, so it comes first in the scene's list.
        styles.addNewStyleClass("/app/styles/confirmPane.css");
        Scene scene = TestCaller.onFx(() -> {
            try {
                return styles.createNewScene(root);
            } catch (Throwable t) {
                throw new Exception(t);
            }
        });
        // Registered after the scene was made; the assertions below expect it on that scene too,
        // in second place.
        styles.addNewStyleClass("/app/styles/rootStackPane.css");

        TestCaller.onFx(() -> {
            List<String> sheets = scene.getStylesheets();
            assertEquals(2, sheets.size());
            assertTrue(sheets.get(0).endsWith("/app/styles/confirmPane.css"), sheets.get(0));
            assertTrue(sheets.get(1).endsWith("/app/styles/rootStackPane.css"), sheets.get(1));
            root.applyCss();
            // The root-stack-pane class gets its background from the later sheet, which shows that
            // the sheet added late takes effect.
            assertEquals(Color.web("#1e1e1e"), root.getBackground().getFills().get(0).getFill());
            return null;
        });

        Image icon = ResourceHelper.getInstance().getImageFromResourceByName(ResourceHelper.IMAGE_APP_ICO);
        assertFalse(icon.isError());
        // The icon must load without error at a width of 40.
        assertEquals(40, icon.getWidth());

        // Development mode finds a resource by its URL, whose path escapes a space as %20.
        Path spaced = Path.of(StyleControllerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("with space.txt");
        // Written next to the compiled test classes, so the resource lookup finds it by name.
        Files.writeString(spaced, "found");
        try (InputStream in = ResourceHelper.getInstance().getResourceAsInputStream("with space.txt")) {
            assertEquals("found", new String(in.readAllBytes()));
        } finally {
            // Deleted even when the read fails, so the file does not stay in the classes folder.
            Files.delete(spaced);
        }
    }
}
