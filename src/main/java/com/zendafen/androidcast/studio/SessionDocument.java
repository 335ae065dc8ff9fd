/*
 * Reads one session stats JSON file into final header fields and a list of samples. load reads the
 * file as UTF-8 and parses the root object, then the constructor takes header fields with defaults
 * for missing keys and converts each object in the samples array to a SamplePoint. Direction is
 * taken from the JSON, else from the file name prefix, else from the role.
 */
package com.zendafen.androidcast.studio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parsed session stats JSON (session_send_* / session_recv_*). */
public final class SessionDocument {
    public final String fileName;
    public final String direction;
    public final String role;
    public final String transport;
    public final long startedMs;
    public final long durationMs;
    /**
     * Kept in file order; the chart joins points in this order.
     */
    public final List<SamplePoint> samples = new ArrayList<>();

    private SessionDocument(String fileName, JSONObject root) {
        this.fileName = fileName;
        this.direction = inferDirection(fileName, root);
        // Uses direction, set on the line before, so that assignment must come first; a missing
        // role becomes receiver for recv and sender otherwise.
        this.role = root.optString("role", "recv".equals(direction) ? "receiver" : "sender");
        this.transport = root.optString("transport", "?");
        // Missing start time and duration become 0.
        this.startedMs = root.optLong("started_at_epoch_ms", 0L);
        this.durationMs = root.optLong("duration_ms", 0L);
        JSONArray arr = root.optJSONArray("samples");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not JSON objects are skipped rather than failing the load.
                if (o != null) samples.add(SamplePoint.fromJson(o));
            }
        }
    }

    /**
     * Throws if the file cannot be read or is not a JSON object. fileName holds only the file
     * name, not the directory.
     */
    public static SessionDocument load(Path file) throws Exception {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        JSONObject root = new JSONObject(text);
        return new SessionDocument(file.getFileName().toString(), root);
    }

    public String title() {
        return fileName + " (" + direction + ", " + transport + ")";
    }

    /**
     * An explicit send or recv wins; otherwise session_recv_1.json gives recv, and a name with
     * neither prefix gives recv only when role is receiver, else send.
     */
    private static String inferDirection(String fileName, JSONObject root) {
        String d = root.optString("direction", "");
        if ("send".equals(d) || "recv".equals(d)) return d;
        if (fileName != null) {
            if (fileName.startsWith("session_send_")) return "send";
            if (fileName.startsWith("session_recv_")) return "recv";
        }
        return "receiver".equals(root.optString("role", "")) ? "recv" : "send";
    }

    /**
     * One stats sample; tMs is the chart's time coordinate, and lossRatio is a fraction the chart
     * multiplies by 100.
     */
    public static final class SamplePoint {
        public final long tMs;
        public final double videoBitrateKbps;
        public final int rttMs;
        public final double lossRatio;
        public final double encodeFps;
        public final int congestionLevel;

        SamplePoint(long tMs, double videoBitrateKbps, int rttMs, double lossRatio, double encodeFps, int congestionLevel) {
            this.tMs = tMs;
            this.videoBitrateKbps = videoBitrateKbps;
            this.rttMs = rttMs;
            this.lossRatio = lossRatio;
            this.encodeFps = encodeFps;
            this.congestionLevel = congestionLevel;
        }

        /**
         * A missing or non-numeric key yields 0, so a sparse sample still loads.
         */
        static SamplePoint fromJson(JSONObject o) {
            return new SamplePoint(
                    o.optLong("t_ms", 0L),
                    o.optDouble("video_bitrate_kbps", 0.0),
                    o.optInt("rtt_ms", 0),
                    o.optDouble("loss_ratio", 0.0),
                    o.optDouble("encode_fps", 0.0),
                    o.optInt("congestion_level", 0));
        }
    }
}
