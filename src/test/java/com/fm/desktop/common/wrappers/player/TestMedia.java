/*
 * Helpers the player tests share. They write short media files into a given folder, either as a
 * WAV built by hand or by running the ffmpeg command line. They also build the single-segment
 * prepare params the players take, and poll a condition until it holds or a deadline passes. Every
 * ffmpeg helper goes through one private runner that appends the output path last and throws with
 * ffmpeg's combined output when it fails, so callers pass only input and codec options.
 */
package com.fm.desktop.common.wrappers.player;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Short media files made by the tests, and the params the players take. */
final class TestMedia {

    private TestMedia() {
    }

    /** A 440 Hz mono 16-bit 44.1 kHz tone. */
    static File wavTone(File dir, String name, int seconds) throws IOException {
        int rate = 44100;
        int samples = rate * seconds;
        // The 44-byte header plus two bytes per mono 16-bit sample; for example, 6 seconds gives
        // 44 + 264600 * 2 = 529244 bytes. WAV fields are little-endian, hence the byte order.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the sample data.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // A 16-byte PCM fmt chunk: format 1, one channel, the rate, a byte rate of rate * 2, a
        // block align of 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays well inside the short range of ±32767, so the cast never
            // wraps.
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        }
        File f = new File(dir, name);
        Files.write(f.toPath(), b.array());
        return f;
    }

    /** An H.264/AAC mp4 of a moving test picture with a tone, made with ffmpeg. */
    static File mp4(File dir, String name, int seconds) throws Exception {
        return mp4(dir, name, seconds, "320x240");
    }

    static File mp4(File dir, String name, int seconds, String size) throws Exception {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=25",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
    }

    /** An mp3 tone, made with ffmpeg. */
    static File mp3(File dir, String name, int seconds) throws Exception {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "sine=duration=" + seconds);
    }

    private static File ffmpeg(File out, String... args) throws Exception {
        // -y overwrites an output that already exists, and -v error limits the log to errors,
        // which is what the exception carries.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(args));
        command.add(out.getAbsolutePath());
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Reads until ffmpeg closes its output, so the pipe never fills and blocks it; the
        // 60-second limit below only starts counting after this.
        p.getInputStream().transferTo(log);
        // exitValue is read only when waitFor returned true, because || stops at a timeout.
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroyForcibly();
            throw new IllegalStateException("ffmpeg failed: " + log);
        }
        return out;
    }

    static PrepareParams params(String url, long durationMs) {
        PrepareParams p = new PrepareParams();
        p.url = url;
        // One segment that covers the whole file, from 0 to durationMs, with the same url as the
        // params.
        p.mediaSegments = List.of(new MediaSegment(url, 0, durationMs));
        return p;
    }

    interface Check {
        boolean ok() throws Throwable;
    }

    /** Polls the condition every 50 ms for up to 10 s. */
    static void waitFor(String what, Check condition) throws Throwable {
        // The condition is tested before the deadline each round, so a condition that is already
        // true returns at once, and a slow ok() can run past the 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
