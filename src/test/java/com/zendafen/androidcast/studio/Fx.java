package com.zendafen.androidcast.studio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/** Test helpers: the JavaFX thread, hand-made session files and canvas pixels. */
final class Fx {
    private Fx() {}

    /** Runs the call on the JavaFX thread, starting the toolkit on first use. */
    static <T> T run(Callable<T> call) throws Exception {
        try {
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // One toolkit serves every test class.
        }
        CompletableFuture<T> out = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                out.complete(call.call());
            } catch (Throwable t) {
                out.completeExceptionally(t);
            }
        });
        return out.get(30, TimeUnit.SECONDS);
    }

    static SessionDocument load(Path dir, String name, String json) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, json);
        return SessionDocument.load(file);
    }

    /** A session with one value per metric at t = 0, 500 and 1000 ms. */
    static SessionDocument flat(Path dir, String name, double kbps, double loss, double fps) throws Exception {
        StringBuilder samples = new StringBuilder();
        for (int t = 0; t <= 1000; t += 500) {
            if (t > 0) samples.append(',');
            samples.append("{\"t_ms\":" + t + ",\"video_bitrate_kbps\":" + kbps + ",\"loss_ratio\":" + loss
                    + ",\"encode_fps\":" + fps + "}");
        }
        return load(dir, name, "{\"samples\":[" + samples + "]}");
    }

    /** The first row of column x, from y0 on, whose pixel has colour c, or -1. */
    static int rowOf(Image img, int x, int y0, Color c) {
        for (int y = y0; y < img.getHeight(); y++) {
            Color p = img.getPixelReader().getColor(x, y);
            if (Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
                    + Math.abs(p.getBlue() - c.getBlue()) < 0.06) return y;
        }
        return -1;
    }

    static int[] pixels(Image img, int x, int y, int w, int h) {
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) out[i] = img.getPixelReader().getArgb(x + i % w, y + i / w);
        return out;
    }
}
