/*
 * Starts a small HTTP server on a free loopback port and points the Config port at it. It then
 * opens the second-screen window and polls the WebView's title until the served page has loaded.
 * The server's handler records every request line, so the test can check that the page came from a
 * plain GET of "/" and that the engine's location is the localhost URL on that same port. The
 * finally block hides all windows and stops the server, whether the page loaded or the wait timed
 * out.
 */
package com.fm.desktop.common.controllers;

import com.fm.desktop.common.TestCaller;
import com.fm.lib.config.Config;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.web.WebView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** B8: the second-screen window shows the local web server on the Config port. */
class SecondScreenFormControllerTest {

    @Test
    void opensWebViewOnTheConfigPort() throws Exception {
        TestCaller.start(true);
        // The handler runs on the server's own thread while the test thread reads the list, so the
        // list is synchronized.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 makes the system pick a free port, which is read back through getAddress; a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = "<html><head><title>second screen</title></head><body>ok</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // The fixed length sets Content-Length, and the headers must be sent before the body
            // stream is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Read once, when the controller class is first used.
            Config.getInstance().params.port = server.getAddress().getPort();
            TestCaller.onFx(() -> {
                try {
                    SecondScreenFormController.showSecondScreenWebView();
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new Exception(t);
                }
                return null;
            });

            WebView webView = TestCaller.onFx(() -> (WebView) SecondScreenFormController.getInstance().getScene().lookup("#secondScreen"));
            // Waits at most 20 seconds, checking every 100 ms. The failure message lists the
            // requests seen, which shows whether the server was reached at all.
            long end = System.currentTimeMillis() + 20_000;
            while (!"second screen".equals(TestCaller.onFx(() -> webView.getEngine().getTitle()))) {
                assertTrue(System.currentTimeMillis() < end, "page not loaded: " + requests);
                Thread.sleep(100);
            }
            // Only the first request is checked, so any later fetches by the engine do not matter.
            assertEquals("GET /", requests.get(0));
            TestCaller.onFx(() -> {
                assertEquals("http://localhost:" + server.getAddress().getPort() + "/", webView.getEngine().getLocation());
                assertTrue(webView.getScene().getWindow().isShowing());
                return null;
            });
        } finally {
            // Windows are hidden before the server stops, so a page still loading does not outlive
            // the test's window.
            TestCaller.hideAllWindows();
            server.stop(0);
        }
    }
}
