// Stand-in for the separate player process (audio and video). It renders nothing and plays nothing:
// it serves command batches on the host and port its options name and answers with a player state computed from
// the commands it received (see StubPlayerState).
package spstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Reads spOptions.json from the working folder, serves POSTed JSON command batches at
 * http://&lt;hostForClientWebServer&gt;:&lt;portForClientWebServer&gt;&lt;rendererPathForCmdByServerHandler&gt;, logs to
 * sp.logs/player.log and exits on the LETS_DIE command or when its parent process is gone.
 */
public class SpPlayerStub {
    static final ObjectMapper MAPPER = new ObjectMapper();
    private static PrintWriter log;

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get("").toAbsolutePath();
        JsonNode options = MAPPER.readTree(folder.resolve("spOptions.json").toFile());
        String name = options.path("playerProcessName").asText("");
        String host = options.path("hostForClientWebServer").asText(InetAddress.getLoopbackAddress().getHostAddress());
        int port = options.path("portForClientWebServer").asInt();
        String cmdPath = options.path("rendererPathForCmdByServerHandler").asText("/");
        String jarName = Paths.get(SpPlayerStub.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getFileName().toString();
        boolean video = jarName.toLowerCase().contains("video");

        Files.createDirectories(folder.resolve("sp.logs"));
        log = new PrintWriter(Files.newBufferedWriter(folder.resolve("sp.logs").resolve("player.log"),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND), true);

        StubPlayerState state = new StubPlayerState(name, video, folder.toString());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        server.createContext(cmdPath, exchange -> handle(exchange, state));
        server.start();

        ProcessHandle parent = findParent(options.path("serverProcessId").asText(""));
        Thread parentWatch = new Thread(() -> watchParent(parent), "parentWatch");
        parentWatch.setDaemon(true);
        parentWatch.start();

        // The starter reads the first 10 lines of output before it goes on, so exactly 10 are printed.
        String[] lines = {
                "stand-in player process (renders nothing)",
                "playerProcessName = " + name,
                "pid = " + ProcessHandle.current().pid(),
                "jar = " + jarName,
                "video = " + video,
                "folder = " + folder,
                "cmdUrl = http://" + host + ":" + port + cmdPath,
                "parentPid = " + parent.pid(),
                "log = " + folder.resolve("sp.logs").resolve("player.log"),
                "ready"};
        for (String line : lines) {
            System.out.println(line);
            log("start: " + line);
        }
        System.out.flush();
    }

    static synchronized void log(String message) {
        log.println(LocalDateTime.now() + " " + message);
    }

    /** The server process named in the options, or this process's parent when it names none. */
    static ProcessHandle findParent(String serverProcessId) {
        Optional<ProcessHandle> parent = Optional.empty();
        try {
            parent = ProcessHandle.of(Long.parseLong(serverProcessId.trim()));
        } catch (NumberFormatException ex) {
            log("no usable serverProcessId '" + serverProcessId + "', watching the parent process");
        }
        if (parent.isEmpty()) {
            parent = ProcessHandle.current().parent();
        }
        return parent.orElseThrow(() -> new IllegalStateException("no parent process"));
    }

    static void watchParent(ProcessHandle parent) {
        while (parent.isAlive()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return;
            }
        }
        log("parent process " + parent.pid() + " is gone, exiting");
        System.exit(0);
    }

    static void handle(HttpExchange exchange, StubPlayerState state) throws IOException {
        int status = 200;
        byte[] body;
        boolean die = false;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "POST only".getBytes(StandardCharsets.UTF_8);
            } else {
                JsonNode cmds = MAPPER.readTree(exchange.getRequestBody());
                ObjectNode answer;
                synchronized (state) {
                    answer = state.execute(cmds);
                    die = state.isDying();
                }
                body = MAPPER.writeValueAsBytes(answer);
            }
        } catch (Exception ex) {
            log("bad batch: " + ex);
            status = 400;
            body = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        if (die) {
            log("die command received, exiting");
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                System.exit(0);
            }).start();
        }
    }
}
