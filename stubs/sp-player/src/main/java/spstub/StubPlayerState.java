// Stand-in for the separate player process (audio and video). It renders nothing and plays nothing:
// this is the player state it keeps, computed only from the commands it received and the clock.
package spstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.URI;
import java.util.StringJoiner;

/**
 * The libVLC-like state of one player: prepared track and its duration (sum of the durationMsec
 * of the mediaSegments the prepare command carries, 0 when none), NothingSpecial / Paused /
 * Playing / Stopped / Ended / Error, position from the clock while playing, volume with fades,
 * mute, and for video the window state (visible, front/back, size, coordinates, opacity).
 */
class StubPlayerState {
    private static final String NOTHING = "libvlc_NothingSpecial", PAUSED = "libvlc_Paused", PLAYING = "libvlc_Playing",
            STOPPED = "libvlc_Stopped", ENDED = "libvlc_Ended", ERROR = "libvlc_Error";

    /** A value going from `from` to `to` between startMs and startMs + durationMs. */
    private static class Fade {
        final long startMs, durationMs;
        final float from, to;
        final boolean stopsPlayback;

        Fade(long startMs, long durationMs, float from, float to, boolean stopsPlayback) {
            this.startMs = startMs;
            this.durationMs = Math.max(0, durationMs);
            this.from = from;
            this.to = to;
            this.stopsPlayback = stopsPlayback;
        }

        float valueAt(long now) {
            if (now < startMs) {
                return from;
            }
            if (durationMs == 0 || now >= startMs + durationMs) {
                return to;
            }
            return from + (to - from) * (now - startMs) / durationMs;
        }

        boolean isOver(long now) {
            return now >= startMs + durationMs;
        }
    }

    private final String processName;
    private final boolean video;
    private final String folder;

    private String vlcState = NOTHING;
    private String url = null;
    private String soundVolTrackType = null;
    private long durationMs = 0;
    private long basePositionMs = 0;
    private long playStartAtMs = 0;
    private float volume = 1f;
    private boolean mute = false;
    private Fade volumeFade = null;
    private JsonNode soundOptions = null;
    private boolean dying = false;

    private boolean visible = false, onFront = false, videoShown = false;
    private double width = 0, height = 0, x = 0, y = 0;
    private float opacity = 1f;
    private Fade opacityFade = null;
    private long mainPlayerPositionMs = 0, mainPlayerDurationMs = 0;

    StubPlayerState(String processName, boolean video, String folder) {
        this.processName = processName;
        this.video = video;
        this.folder = folder;
    }

    boolean isDying() {
        return dying;
    }

    /** Runs a batch in order and answers with the state and every command marked done or not. */
    ObjectNode execute(JsonNode cmds) {
        ArrayNode executed = SpPlayerStub.MAPPER.createArrayNode();
        StringJoiner logLine = new StringJoiner(", ", "batch: ", "");
        boolean onlyStateRequests = true;
        for (JsonNode cmd : cmds) {
            String type = cmd.path("commandType").asText("");
            JsonNode params = cmd.path("cmdParams");
            if (params.isArray()) { // a plain value travels as [className, value]
                params = params.path(1);
            }
            String notDoneReason;
            try {
                notDoneReason = apply(type, params, System.currentTimeMillis());
            } catch (RuntimeException ex) {
                notDoneReason = String.valueOf(ex);
            }
            ObjectNode result = executed.addObject();
            result.put("cmdId", cmd.path("cmdId").asLong());
            result.put("commandType", type);
            result.put("commandDone", notDoneReason == null);
            if (notDoneReason != null) {
                result.put("resultText", notDoneReason);
            }
            logLine.add(type + (notDoneReason == null ? "=done" : "=NOT done (" + notDoneReason + ")"));
            onlyStateRequests &= "GET_CURRENT_STATE".equals(type);
        }
        ObjectNode answer = stateAsJson(System.currentTimeMillis());
        answer.set("executedCmds", executed);
        if (!onlyStateRequests) {
            SpPlayerStub.log(logLine + " -> " + answer.toString().replaceAll(",\"executedCmds\".*", "}"));
        }
        return answer;
    }

    /** Applies one command; returns null when done, else why it was not done. */
    private String apply(String type, JsonNode p, long now) {
        advance(now);
        boolean hasTrack = !NOTHING.equals(vlcState) && !ERROR.equals(vlcState);
        switch (type) {
            case "GET_CURRENT_STATE":
                return null;
            case "SET_SOUND_CACHE_PROVIDER_OPTS_WO_APPLY":
                soundOptions = p;
                return null;
            case "SET_SOUND_CACHE_PROVIDER_OPTS":
                soundOptions = p;
                if (hasTrack && volumeFade == null) {
                    volume = fullVolume();
                }
                return null;
            case "PREPARE_NEXT_TRACK_FT_PAUSE":
                return prepare(p);
            case "SEEK_MS":
                if (!hasTrack) {
                    return "no track prepared";
                }
                basePositionMs = Math.max(0, durationMs > 0 ? Math.min(p.asLong(), durationMs) : p.asLong());
                playStartAtMs = Math.max(now, playStartAtMs);
                vlcState = ENDED.equals(vlcState) ? PAUSED : vlcState;
                return null;
            case "PLAY":
                if (!hasTrack) {
                    return "no track prepared";
                }
                if (STOPPED.equals(vlcState) || ENDED.equals(vlcState)) {
                    basePositionMs = 0;
                }
                if (!PLAYING.equals(vlcState)) {
                    playStartAtMs = Math.max(now, p.asLong()); // 0 means now
                    vlcState = PLAYING;
                }
                return null;
            case "PAUSE":
                if (!hasTrack) {
                    return "no track prepared";
                }
                if (PLAYING.equals(vlcState)) {
                    basePositionMs = positionAt(now);
                    vlcState = PAUSED;
                }
                return null;
            case "STOP":
                vlcState = hasTrack ? STOPPED : vlcState;
                basePositionMs = 0;
                return null;
            case "SET_MUTE":
                mute = p.path("mute").asBoolean();
                return null;
            case "SET_SOUND_VOLUME":
                // Volume is kept as a float clamped to 0..1, unlike libVLC's audio volume, which
                // is an integer percentage where 100 is the nominal level.
                volume = Math.max(0f, Math.min(1f, p.floatValue()));
                volumeFade = null;
                return null;
            case "FADE_IN":
            case "FADE_OUT":
                if (!hasTrack) {
                    return "no track prepared";
                }
                float fraction = p.path("startVolumeFrom0to1inPercents").floatValue();
                boolean fadeIn = "FADE_IN".equals(type);
                volumeFade = new Fade(p.path("systemTimeToFadeStartMs").asLong(), p.path("fadeInOutDuration").asLong(),
                        fadeIn ? fullVolume() * fraction : volume, fadeIn ? fullVolume() : volume * fraction, !fadeIn);
                return null;
            case "CANCEL_FADE_ANIMATORS":
                volumeFade = null;
                opacityFade = null;
                return null;
            case "LETS_DIE":
                dying = true;
                return null;
            default:
                return video ? applyVideo(type, p, now) : "unknown command for an audio player";
        }
    }

    private String applyVideo(String type, JsonNode p, long now) {
        switch (type) {
            case "SHOW_VIDEO_PLAYER_FT_HIDE_BG_IMAGE":
                videoShown = true;
                return null;
            case "SET_VISIBILITY":
                visible = p.asBoolean();
                return null;
            case "TO_FRONT":
            case "TO_BACK":
                onFront = "TO_FRONT".equals(type);
                return null;
            case "SET_SIZES":
                width = p.path("x").asDouble();
                height = p.path("y").asDouble();
                return null;
            case "SET_COORDS_XY":
                x = p.path("x").asDouble();
                y = p.path("y").asDouble();
                return null;
            case "FADE_IN_OPACITY":
                opacityFade = new Fade(p.path("systemTimeToFadeStartMs").asLong(), p.path("fadeInOutDuration").asLong(),
                        p.path("startVolumeFrom0to1inPercents").floatValue(), 1f, false);
                return null;
            case "UPDATE_PLAYER_POSITION":
                mainPlayerPositionMs = p.path("positionMs").asLong();
                mainPlayerDurationMs = p.path("durationMs").asLong();
                return null;
            case "UPDATE_NEXT_TRACK":
            case "UPDATE_PLAYER_INFO":
                return null; // shown in the player window, which the stand-in does not have
            default:
                return "unknown command";
        }
    }

    private String prepare(JsonNode p) {
        JsonNode params = p.path("prepareParams");
        String newUrl = params.path("url").asText("");
        volumeFade = null;
        basePositionMs = 0;
        url = null;
        durationMs = 0;
        if (newUrl.isEmpty()) {
            vlcState = ERROR;
            return "no url";
        }
        boolean online = params.path("needToPlayOnline").asBoolean() || newUrl.startsWith("http");
        File file = newUrl.startsWith("file:") ? new File(URI.create(newUrl)) : new File(newUrl);
        if (!online && !file.exists()) {
            vlcState = ERROR;
            return "file not found: " + file;
        }
        long segmentsMs = 0;
        for (JsonNode segment : params.path("mediaSegments")) {
            segmentsMs += segment.path("durationMsec").asLong();
        }
        url = newUrl;
        soundVolTrackType = params.path("soundVolTrackType").isTextual() ? params.path("soundVolTrackType").asText() : null;
        durationMs = segmentsMs;
        volume = p.path("volume").floatValue();
        vlcState = PAUSED;
        return null;
    }

    /** The volume the sound options give this track (0..1); 1 without options. */
    private float fullVolume() {
        float value0to100 = 100f;
        if (soundOptions != null && soundOptions.isObject()) {
            value0to100 = soundOptions.path("soundVolume").floatValue();
            JsonNode byType = soundOptions.path("volumesByTrackType").path(soundVolTrackType == null ? "" : soundVolTrackType);
            if (byType.isNumber()) {
                value0to100 = byType.floatValue();
            }
        }
        return Math.max(0f, Math.min(1f, value0to100 / 100f));
    }

    private long positionAt(long now) {
        // Position here is wall-clock time since playStartAtMs added to basePositionMs, so it
        // moves although nothing is decoded, unlike libVLC, whose position follows the media
        // actually played; with basePositionMs 5000, playStartAtMs 1000 and now 3500 it gives
        // 7500.
        return PLAYING.equals(vlcState) ? basePositionMs + Math.max(0, now - playStartAtMs) : basePositionMs;
    }

    /** Moves the clock-driven parts of the state up to now: end of track and fades. */
    private void advance(long now) {
        // A playing track reaches Ended only when this clock position reaches the summed segment
        // duration, so with durationMs 0 it never ends, unlike libVLC, which goes to its Ended
        // state when the media runs out.
        if (PLAYING.equals(vlcState) && durationMs > 0 && positionAt(now) >= durationMs) {
            basePositionMs = durationMs;
            vlcState = ENDED;
        }
        if (volumeFade != null && now >= volumeFade.startMs) {
            volume = volumeFade.valueAt(now);
            if (volumeFade.isOver(now)) {
                if (volumeFade.stopsPlayback && PLAYING.equals(vlcState)) {
                    basePositionMs = positionAt(now);
                    vlcState = STOPPED;
                }
                volumeFade = null;
            }
        }
        if (opacityFade != null && now >= opacityFade.startMs) {
            opacity = opacityFade.valueAt(now);
            opacityFade = opacityFade.isOver(now) ? null : opacityFade;
        }
    }

    private ObjectNode stateAsJson(long now) {
        advance(now);
        ObjectNode state = SpPlayerStub.MAPPER.createObjectNode();
        state.put("playerProcessName", processName);
        state.put("processId", String.valueOf(ProcessHandle.current().pid()));
        state.put("fullPathToProcessFolder", folder);
        state.put("audioPlayer", !video);
        state.put("libVlcState", vlcState);
        state.put("currPositionMs", positionAt(now));
        state.put("durationByVlcPlayerMs", durationMs);
        state.put("url", url);
        state.put("volume", volume);
        state.put("mute", mute);
        if (video) {
            state.put("videoShown", videoShown);
            state.put("visible", visible);
            state.put("onFront", onFront);
            state.put("width", width);
            state.put("height", height);
            state.put("x", x);
            state.put("y", y);
            state.put("opacity", opacity);
            state.put("mainPlayerPositionMs", mainPlayerPositionMs);
            state.put("mainPlayerDurationMs", mainPlayerDurationMs);
        }
        return state;
    }
}
