/*
 * Writes hand-made JSON files into a temporary folder and loads them through SessionDocument.load.
 * The tests check the parsed header and sample fields and the defaults for absent keys. They also
 * check the order of sources that sets the direction, and that a file that is not a JSON object,
 * or does not exist, throws.
 */
package com.zendafen.androidcast.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionDocumentTest {
    @TempDir
    Path dir;

    @Test
    void readsSendAndRecvFilesWithDefaults() throws Exception {
        // The samples array mixes non-objects (7 and "x") with objects. Only the two objects,
        // including the empty one, become sample points.
        SessionDocument send = Fx.load(dir, "session_send_1.json", "{\"transport\":\"udp\","
                + "\"started_at_epoch_ms\":1700000000000,\"duration_ms\":9000,\"samples\":[7,"
                + "{\"t_ms\":500,\"video_bitrate_kbps\":4200.5,\"rtt_ms\":31,\"loss_ratio\":0.02,"
                + "\"encode_fps\":29.5,\"congestion_level\":2},\"x\",{}]}");
        assertEquals("send", send.direction);
        // The file has no role, and its sending direction gives the role "sender".
        assertEquals("sender", send.role);
        assertEquals(1700000000000L, send.startedMs);
        assertEquals(9000, send.durationMs);
        assertEquals("session_send_1.json (send, udp)", send.title());
        assertEquals(2, send.samples.size());
        SessionDocument.SamplePoint p = send.samples.get(0);
        assertEquals("500 4200.5 31 0.02 29.5 2", p.tMs + " " + p.videoBitrateKbps + " " + p.rttMs + " "
                + p.lossRatio + " " + p.encodeFps + " " + p.congestionLevel);
        SessionDocument.SamplePoint empty = send.samples.get(1);
        // An empty sample object gives zero for every field.
        assertEquals("0 0.0 0 0.0 0.0 0", empty.tMs + " " + empty.videoBitrateKbps + " " + empty.rttMs + " "
                + empty.lossRatio + " " + empty.encodeFps + " " + empty.congestionLevel);

        // From "{}", the direction comes from the file name and the role follows it. Transport
        // defaults to "?" and every number and the sample count are zero.
        SessionDocument recv = Fx.load(dir, "session_recv_1.json", "{}");
        assertEquals("recv receiver ? 0 0 0", recv.direction + " " + recv.role + " " + recv.transport + " "
                + recv.startedMs + " " + recv.durationMs + " " + recv.samples.size());
    }

    @Test
    void directionComesFromFieldThenFileNameThenRole() throws Exception {
        // An explicit "send" wins over the file name.
        assertEquals("send", Fx.load(dir, "session_recv_2.json", "{\"direction\":\"send\"}").direction);
        // "up" is not accepted, so the file name decides.
        assertEquals("recv", Fx.load(dir, "session_recv_3.json", "{\"direction\":\"up\"}").direction);
        // The file name wins over the role.
        assertEquals("send", Fx.load(dir, "session_send_3.json", "{\"role\":\"receiver\"}").direction);
        assertEquals("recv", Fx.load(dir, "stats.json", "{\"role\":\"receiver\"}").direction);
        // With no direction in the field or the name, any role other than "receiver" gives send.
        assertEquals("send", Fx.load(dir, "other.json", "{\"role\":\"phone\"}").direction);
    }

    @Test
    void fileThatIsNotAJsonObjectThrows() {
        // A top-level array, truncated JSON and a missing file each throw.
        assertThrows(Exception.class, () -> Fx.load(dir, "session_send_a.json", "[{\"t_ms\":1}]"));
        assertThrows(Exception.class, () -> Fx.load(dir, "session_send_b.json", "{\"samples\": ["));
        assertThrows(Exception.class, () -> SessionDocument.load(dir.resolve("missing.json")));
    }
}
