/*
 * Opens SessionStudioApp on a new Stage before each test and closes it afterwards. Controls are
 * found by position: the top VBox holds the toolbar at index 0, with the open button followed by
 * three metric check boxes. The session ListView sits at index 2 and the hint label at index 3,
 * and the chart canvas is the first child of the centre pane. Tests check the window's title, size
 * and controls, that the boxes act as one exclusive choice, and that the list selection decides
 * which sessions are charted.
 */
package com.zendafen.androidcast.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.canvas.Canvas;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionStudioAppTest {
    @TempDir
    Path dir;
    SessionStudioApp app;
    Stage stage;
    VBox top;
    Canvas canvas;

    @BeforeEach
    void start() throws Exception {
        // The app object is built here, but start runs on the JavaFX thread, where stages must be
        // made.
        app = new SessionStudioApp();
        stage = Fx.run(() -> {
            Stage s = new Stage();
            app.start(s);
            return s;
        });
        BorderPane root = (BorderPane) stage.getScene().getRoot();
        top = (VBox) root.getTop();
        canvas = (Canvas) ((SessionChartPane) root.getCenter()).getChildren().get(0);
    }

    @AfterEach
    void close() throws Exception {
        Fx.run(() -> {
            stage.close();
            return null;
        });
    }

    CheckBox box(int i) {
        // Adding 1 skips the open button at index 0 of the toolbar.
        return (CheckBox) ((HBox) top.getChildren().get(0)).getChildren().get(i + 1);
    }

    @SuppressWarnings("unchecked")
    ListView<String> list() {
        return (ListView<String>) top.getChildren().get(2);
    }

    @Test
    void startShowsTheStudioWindow() {
        assertEquals("Android Cast Session Studio", stage.getTitle());
        assertEquals(960, stage.getScene().getWidth());
        assertEquals(640, stage.getScene().getHeight());
        HBox toolbar = (HBox) top.getChildren().get(0);
        assertEquals("Open sessions… Video bitrate Packet loss % Encode FPS", toolbar.getChildren().stream()
                .map(n -> ((Labeled) n).getText())
                .collect(Collectors.joining(" ")));
        // Bitrate is the box ticked at start.
        assertTrue(box(0).isSelected());
        assertEquals(SelectionMode.MULTIPLE, list().getSelectionModel().getSelectionMode());
        assertEquals("Open session_send_* / session_recv_* JSON from the device.",
                ((Label) top.getChildren().get(3)).getText());
    }

    @Test
    void metricBoxesAreOneExclusiveChoice() throws Exception {
        // Each box is ticked once while each other box is ticked.
        for (int i : new int[]{2, 1, 0, 1, 2, 0}) {
            // Firing a box ticks it and clears the other two. The order 2, 1, 0, 1, 2, 0 fires
            // each box while each of the others is ticked.
            String ticked = Fx.run(() -> {
                box(i).fire();
                return box(0).isSelected() + " " + box(1).isSelected() + " " + box(2).isSelected();
            });
            assertEquals(i == 0 ? "true false false" : i == 1 ? "false true false" : "false false true", ticked);
        }
    }

    /** Sessions are put in as the open button leaves them, since its file chooser is native. */
    @Test
    @SuppressWarnings("unchecked")
    void selectedRowsAreChartedOrAllWhenNoneIsSelected() throws Exception {
        List<SessionDocument> docs = List.of(Fx.flat(dir, "session_send_a.json", 1000, 0.5, 20),
                Fx.load(dir, "session_recv_b.json", "{\"duration_ms\":2000,\"samples\":["
                        + "{\"t_ms\":0,\"video_bitrate_kbps\":2000,\"loss_ratio\":0.1},"
                        + "{\"t_ms\":1000,\"video_bitrate_kbps\":2000,\"loss_ratio\":0.1}]}"));
        // Sessions and list rows are added in the same order, so row i stands for session i.
        Field sessions = SessionStudioApp.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        // Every step runs in one call, with a snapshot right after each change. So these checks
        // rely on the canvas being redrawn as soon as the selection or a box changes.
        Image[] shots = Fx.run(() -> {
            ((List<SessionDocument>) sessions.get(app)).addAll(docs);
            list().getItems().addAll("session_send_a.json", "session_recv_b.json");
            // Selects only the second row, session_recv_b.
            list().getSelectionModel().select(1);
            Image second = canvas.snapshot(null, null);
            list().getSelectionModel().clearSelection();
            Image all = canvas.snapshot(null, null);
            box(1).fire();
            Image loss = canvas.snapshot(null, null);
            box(1).fire();
            return new Image[]{second, all, loss, canvas.snapshot(null, null)};
        });
        // The second session alone takes the first colour and ends halfway, at t=1000 of 2000 ms.
        assertTrue(Fx.rowOf(shots[0], 200, 0, SessionChartPaneTest.FIRST) > 0);
        // With the view running to 2000 ms and the samples ending at 1000, the far right column
        // holds no line.
        assertEquals(-1, Fx.rowOf(shots[0], 800, 60, SessionChartPaneTest.FIRST));
        assertEquals(-1, Fx.rowOf(shots[0], 200, 0, SessionChartPaneTest.SECOND));
        // Bitrate draws the first session below the second, loss above it; none ticked is bitrate.
        assertEquals("below above below", IntStream.of(1, 2, 3)
                .mapToObj(i -> Fx.rowOf(shots[i], 200, 0, SessionChartPaneTest.FIRST)
                        > Fx.rowOf(shots[i], 200, 0, SessionChartPaneTest.SECOND) ? "below" : "above")
                .collect(Collectors.joining(" ")));
        // With no row selected, both sessions are drawn, each in the colour of its place.
        assertTrue(Fx.rowOf(shots[1], 200, 0, SessionChartPaneTest.SECOND) > 0);
    }
}
