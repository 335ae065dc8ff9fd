/*
 * Drives SessionChartPane at 800x480 on the JavaFX thread and inspects its canvas pixel by pixel.
 * A fresh pane and three flat sessions are made before each test. Each test then renders a list or
 * fires synthetic mouse and wheel events at the canvas, and snapshots it in the same call.
 * Fx.rowOf finds the first row in a column that holds a line colour, which places each session's
 * line. Together the tests cover line colour by list position, metric choice, the time span shown,
 * hover marking, wheel zoom limits and the empty chart.
 */
package com.zendafen.androidcast.studio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.event.Event;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pane is 800x480, so the plot spans x 64..784 and y 16..440. Flat lines at the lowest and
 * highest value sit 6% of the range inside the plot: y 417 and 39.
 */
class SessionChartPaneTest {
    /**
     * Line colours are given by a session's place in the rendered list, not by its file.
     * SessionStudioAppTest reuses these constants.
     */
    static final Color FIRST = Color.web("#64B5F6");
    static final Color SECOND = Color.web("#FF8A65");
    static final Color THIRD = Color.web("#81C784");

    @TempDir
    Path dir;
    SessionChartPane pane;
    Canvas canvas;
    List<SessionDocument> docs;

    @BeforeEach
    void setUp() throws Exception {
        // Bitrates 1000, 2000 and 1500 put the second session at the top (row 39) and the first at
        // the bottom (row 417). Loss 0.5, 0.1 and 0.3 reverses this. Frame rates 20, 25 and 30 put
        // the second session in the middle.
        docs = List.of(Fx.flat(dir, "session_send_a.json", 1000, 0.5, 20),
                Fx.flat(dir, "session_recv_b.json", 2000, 0.1, 25),
                Fx.flat(dir, "session_send_c.json", 1500, 0.3, 30));
        pane = Fx.run(() -> {
            SessionChartPane p = new SessionChartPane();
            // Sizing the pane is what the class comment's coordinates assume. The last test shows
            // that sizing alone already draws the empty chart.
            p.resize(800, 480);
            return p;
        });
        // The canvas is the pane's first child. Snapshots read it directly rather than the whole
        // pane.
        canvas = (Canvas) pane.getChildren().get(0);
    }

    /**
     * Rendering and snapshotting in one call on the JavaFX thread makes sure the image shows this
     * render.
     */
    Image render(List<SessionDocument> sessions, SessionChartPane.Metric metric) throws Exception {
        return Fx.run(() -> {
            pane.render(sessions, metric);
            return canvas.snapshot(null, null);
        });
    }

    /**
     * The snapshot is taken after the event's handlers have run and redrawn the canvas.
     */
    Image fire(Event event) throws Exception {
        return Fx.run(() -> {
            Event.fireEvent(canvas, event);
            return canvas.snapshot(null, null);
        });
    }

    /**
     * Allows two rows either way, so the line width and the rounding of the 6% inset don't fail
     * the check.
     */
    static void near(int expected, int actual) {
        assertTrue(Math.abs(expected - actual) <= 2, "row " + actual + ", expected about " + expected);
    }

    /**
     * Scene and screen coordinates are both x and y. No button, modifier or pick result is set.
     */
    static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y) {
        return new MouseEvent(type, x, y, x, y, MouseButton.NONE, 0,
                false, false, false, false, false, false, false, false, false, false, null);
    }

    /**
     * deltaY is passed both as the delta and as the total delta. A positive value zooms in, as the
     * zoom test relies on.
     */
    static ScrollEvent wheel(double x, double y, double deltaY) {
        return new ScrollEvent(ScrollEvent.SCROLL, x, y, x, y, false, false, false, false, false, false,
                0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
    }

    @Test
    void sessionsDrawTheirLinesInTheColourOfTheirPlace() throws Exception {
        // A single sample with no t_ms draws no line, but it still takes the second place. So
        // SECOND never appears and docs.get(1) is drawn in THIRD.
        SessionDocument single = Fx.load(dir, "single.json", "{\"samples\":[{\"video_bitrate_kbps\":1500}]}");
        Image img = render(List.of(docs.get(0), single, docs.get(1)), SessionChartPane.Metric.BITRATE);
        near(417, Fx.rowOf(img, 424, 0, FIRST));
        assertEquals(-1, Fx.rowOf(img, 424, 0, SECOND), "one sample draws no line");
        near(39, Fx.rowOf(img, 424, 0, THIRD));
    }

    @Test
    void metricChoosesTheValuesThatAreDrawn() throws Exception {
        // A null metric charts bitrate, where the second session's 2000 is the highest value.
        near(39, Fx.rowOf(render(docs, null), 424, 0, SECOND));
        near(417, Fx.rowOf(render(docs, SessionChartPane.Metric.LOSS), 424, 0, SECOND));
        // A frame rate of 25 lies halfway between 20 and 30, which is row (39 + 417) / 2 = 228.
        near(228, Fx.rowOf(render(docs, SessionChartPane.Metric.ENCODE_FPS), 424, 0, SECOND));
    }

    @Test
    void viewStartsAtTimeZeroAndGivesAFlatSeriesASpan() throws Exception {
        // Samples at 1000 and 2000 ms, both with the same value.
        SessionDocument late = Fx.load(dir, "late.json",
                "{\"samples\":[{\"t_ms\":1000,\"video_bitrate_kbps\":100},{\"t_ms\":2000,\"video_bitrate_kbps\":100}]}");
        Image img = render(List.of(late), null);
        // The view runs from 0 to 2000 ms, so column 244 is t = 500, before the first sample, and
        // shows nothing. Column 604 is t = 1500. There the flat value is given a span and sits on
        // the low line, row 417. Searching from row 60 skips the band above it.
        assertEquals(-1, Fx.rowOf(img, 244, 0, FIRST));
        near(417, Fx.rowOf(img, 604, 60, FIRST));
    }

    @Test
    void hoverMarksTheNearestPointAndLeavingClearsIt() throws Exception {
        Image before = render(docs.subList(0, 2), null);
        int[] plot = Fx.pixels(before, 64, 16, 720, 424);
        // The nearest sample to x 449 is at x 424, 25 px away. The plot is unchanged, so a point
        // that far is not marked.
        assertArrayEquals(plot, Fx.pixels(fire(mouse(MouseEvent.MOUSE_MOVED, 449, 417)), 64, 16, 720, 424));

        // The cursor at (430, 410) is a few pixels from the first session's point at (424, 417).
        // The marker area scanned next surrounds that point.
        Image hover = fire(mouse(MouseEvent.MOUSE_MOVED, 430, 410));
        int[] marker = Fx.pixels(hover, 417, 410, 15, 15);
        // A pixel counts as white when the top three bits of each colour channel are set.
        assertTrue(Arrays.stream(marker).anyMatch(argb -> (argb & 0xE0E0E0) == 0xE0E0E0), "white ring of the marker");
        // Two other areas change on hover as well: one beside the point and one near the top
        // right.
        assertFalse(Arrays.equals(Fx.pixels(before, 436, 380, 300, 24), Fx.pixels(hover, 436, 380, 300, 24)));
        assertFalse(Arrays.equals(Fx.pixels(before, 584, 32, 190, 14), Fx.pixels(hover, 584, 32, 190, 14)));

        // Leaving the canvas restores every pixel of the image from before the hover.
        assertArrayEquals(Fx.pixels(before, 0, 0, 800, 480),
                Fx.pixels(fire(mouse(MouseEvent.MOUSE_EXITED, 0, 0)), 0, 0, 800, 480));

        // A shorter list rendered while its dropped second session is hovered shows no hover.
        fire(mouse(MouseEvent.MOUSE_MOVED, 430, 45));
        // The hover at row 45 is near the second session's line at row 39. Once that session is
        // dropped from the list, nothing in its colour may be drawn.
        assertEquals(-1, Fx.rowOf(render(docs.subList(0, 1), null), 424, 0, SECOND));
    }

    @Test
    void wheelZoomsAboutTheCursorDownToFiftyMillisecondsAndOneUnit() throws Exception {
        // Each value is its time divided by 100, so the line rises from 0 to 1 over 100 ms.
        SessionDocument ramp = Fx.load(dir, "ramp.json", "{\"samples\":[{\"t_ms\":0,\"video_bitrate_kbps\":0},"
                + "{\"t_ms\":40,\"video_bitrate_kbps\":0.4},{\"t_ms\":60,\"video_bitrate_kbps\":0.6},"
                + "{\"t_ms\":100,\"video_bitrate_kbps\":1}]}");
        // Before zooming, the line reaches as far left as column 100.
        assertTrue(Fx.rowOf(render(List.of(ramp), null), 100, 60, FIRST) > 0);
        // One notch in at the point t=40: it stays put, so the line now runs from x 352 to 521.
        Image zoomed = fire(wheel(352, 266, 40));
        // After the zoom, columns 100 and 345 lie left of where the line now starts.
        assertEquals(-1, Fx.rowOf(zoomed, 100, 60, FIRST));
        assertEquals(-1, Fx.rowOf(zoomed, 345, 60, FIRST));
        assertTrue(Fx.rowOf(zoomed, 515, 60, FIRST) > 0);
        // Outside the plot it zooms about the view centre, which lies on the line.
        for (int i = 0; i < 40; i++) zoomed = fire(wheel(5, 5, 40));
        // Forty notches would shrink the view far past its limits. The floor of 50 ms and one unit
        // keeps the line visible, crossing the middle row 228.
        near(228, Fx.rowOf(zoomed, 424, 60, FIRST));
    }

    @Test
    void emptyListDrawsTheEmptyChartAsSoonAsThePaneIsSized() throws Exception {
        // Snapshot taken after sizing only, before any render call.
        Image sized = Fx.run(() -> canvas.snapshot(null, null));
        Image img = render(List.of(), null);
        assertArrayEquals(Fx.pixels(img, 0, 0, 800, 480), Fx.pixels(sized, 0, 0, 800, 480));
        // Looks for the hint text's light grey pixels in a band near the top left.
        assertTrue(Arrays.stream(Fx.pixels(img, 24, 26, 480, 18)).anyMatch(argb -> argb == 0xFFD3D3D3), "hint");
        // Everything below row 60 is the background colour, so no axes or ticks are drawn.
        assertTrue(Arrays.stream(Fx.pixels(img, 0, 60, 800, 420)).allMatch(argb -> argb == 0xFF121212), "no axes");
    }
}
