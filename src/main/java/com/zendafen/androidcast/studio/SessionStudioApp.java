/*
 * Builds a JavaFX window for picking session JSON files, loading each into a SessionDocument and
 * charting the chosen ones. The sessions list is shared state, and its order matches the rows of
 * the on-screen list, which is rebuilt from it after every open. A single refresh action reads the
 * row selection and the checked metric, then passes both to the chart pane. Refresh runs after a
 * metric toggle, after a selection change and after files are opened.
 */
package com.zendafen.androidcast.studio;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Load {@code session_send_*.json}, {@code session_recv_*.json} from the phone.
 */
public class SessionStudioApp extends Application {

    /**
     * Index i here is row i of the session list, so the row selection maps straight to documents.
     */
    private final List<SessionDocument> sessions = new ArrayList<>();
    private final SessionChartPane chartPane = new SessionChartPane();
    private final Label statusLabel = new Label("Open session_send_* / session_recv_* JSON from the device.");

    @Override
    public void start(Stage stage) {
        Button openBtn = new Button("Open sessions…");
        CheckBox metricBitrate = new CheckBox("Video bitrate");
        metricBitrate.setSelected(true);
        CheckBox metricLoss = new CheckBox("Packet loss %");
        CheckBox metricFps = new CheckBox("Encode FPS");

        ListView<String> sessionList = new ListView<>();
        sessionList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        sessionList.setPrefHeight(100);

        Runnable refresh = () -> {
            List<SessionDocument> selected = selectedSessions(sessionList);
            // Loss wins over FPS, and FPS wins over bitrate. With no box checked, the chart falls
            // back to bitrate.
            SessionChartPane.Metric m = SessionChartPane.Metric.BITRATE;
            if (metricLoss.isSelected()) m = SessionChartPane.Metric.LOSS;
            else if (metricFps.isSelected()) m = SessionChartPane.Metric.ENCODE_FPS;
            else if (metricBitrate.isSelected()) m = SessionChartPane.Metric.BITRATE;
            chartPane.render(selected, m);
        };

        // Checking one box unchecks the other two, so they act like radio buttons. Unchecking the
        // active box leaves none checked, and refresh then charts bitrate.
        metricBitrate.setOnAction(e -> {
            if (metricBitrate.isSelected()) {
                metricLoss.setSelected(false);
                metricFps.setSelected(false);
            }
            refresh.run();
        });
        metricLoss.setOnAction(e -> {
            if (metricLoss.isSelected()) {
                metricBitrate.setSelected(false);
                metricFps.setSelected(false);
            }
            refresh.run();
        });
        metricFps.setOnAction(e -> {
            if (metricFps.isSelected()) {
                metricBitrate.setSelected(false);
                metricLoss.setSelected(false);
            }
            refresh.run();
        });

        // Any change to the selected rows, whether from the user or from selectAll, re-renders the
        // chart.
        sessionList.getSelectionModel().getSelectedIndices().addListener(
                (ListChangeListener<Object>) c -> refresh.run());

        HBox toolbar = new HBox(12, openBtn, metricBitrate, metricLoss, metricFps);
        toolbar.setStyle("-fx-padding: 8;");

        Label hint = new Label("Scroll wheel over chart to zoom X+Y. Hover a line for values. RTT removed — use loss % or bitrate.");
        hint.setStyle("-fx-text-fill: #888; -fx-font-size: 11;");

        VBox top = new VBox(8, toolbar, hint, sessionList, statusLabel);
        top.setStyle("-fx-padding: 8;");

        BorderPane root = new BorderPane();
        root.setTop(top);
        root.setCenter(chartPane);

        openBtn.setOnAction(e -> {
            openFiles(stage);
            // This runs even when the dialog was cancelled. In that case sessions is unchanged and
            // the same names are listed again.
            sessionList.getItems().clear();
            for (SessionDocument doc : sessions)
                sessionList.getItems().add(doc.fileName);
            if (!sessions.isEmpty())
                sessionList.getSelectionModel().selectAll();
            refresh.run();
        });

        stage.setTitle("Android Cast Session Studio");
        stage.setScene(new Scene(root, 960, 640));
        stage.show();
    }

    private List<SessionDocument> selectedSessions(ListView<String> list) {
        List<SessionDocument> out = new ArrayList<>();
        for (int idx : list.getSelectionModel().getSelectedIndices()) {
            // This skips any selected index that no longer has a document behind it.
            if (idx >= 0 && idx < sessions.size())
                out.add(sessions.get(idx));
        }
        // An empty selection means all sessions, so with 3 loaded and none selected, all 3 are
        // overlaid.
        if (out.isEmpty() && !sessions.isEmpty())
            out.addAll(sessions);
        return out;
    }

    private void openFiles(Stage stage) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Session JSON files");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Session JSON", "*.json"));
        List<File> files = chooser.showOpenMultipleDialog(stage);
        // Cancelling leaves the previously loaded sessions in place.
        if (files == null || files.isEmpty())
            return;
        // A new pick replaces the old set instead of adding to it.
        sessions.clear();
        for (File f : files) {
            try {
                sessions.add(SessionDocument.load(Path.of(f.getAbsolutePath())));
            } catch (Exception ex) {
                statusLabel.setText("Failed: " + f.getName() + " — " + ex.getMessage());
                // Loading stops at the first failure and keeps the files read before it. If the
                // second of 3 files fails, 1 session stays loaded, and the status shows the error
                // rather than a count.
                return;
            }
        }
        statusLabel.setText("Loaded " + sessions.size() + " session file(s). Select rows to overlay.");
    }

    public static void main(String[] args) {
        launch(args);
    }
}
