/*
 * Turns an axis range into evenly spaced tick values with labels. niceStep picks a spacing of 1, 2
 * or 5 times a power of ten, linear and timeMs place ticks at its whole multiples within the range
 * and label them to suit, and an empty or inverted range gives no ticks.
 */
package com.zendafen.androidcast.studio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Nice axis tick positions for linear and time scales. */
final class ChartTicks {
    private ChartTicks() {}

    static final class Tick {
        final double value;
        final String label;

        Tick(double value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * With min 3, max 97 and 6 ticks the step is 20, so ticks fall at 20, 40, 60 and 80.
     */
    static List<Tick> linear(double min, double max, int maxTicks) {
        List<Tick> out = new ArrayList<>();
        if (!Double.isFinite(min) || !Double.isFinite(max) || max <= min) return out;
        double step = niceStep(max - min, maxTicks);
        // Adding 0.0 turns a negative zero start (min just below 0) into 0, labelled "0".
        double start = Math.ceil(min / step) * step + 0.0;
        // The slack of a thousandth of a step keeps a tick meant to land on max despite rounding
        // in the repeated addition.
        for (double v = start; v <= max + step * 0.001; v += step) {
            // The label takes the nearest whole step, so drift from the addition never reads -0.0.
            out.add(new Tick(v, formatValue(Math.round(v / step) * step, step)));
        }
        return out;
    }

    static List<Tick> timeMs(long minMs, long maxMs, int maxTicks) {
        List<Tick> out = new ArrayList<>();
        if (maxMs <= minMs) return out;
        double range = maxMs - minMs;
        double step = niceStep(range, maxTicks);
        // For 0 to 10000 ms with 8 ticks the step is 2000, giving labels 0ms, 2.0s, 4.0s and so on
        // to 10.0s.
        double start = Math.ceil(minMs / step) * step;
        for (double v = start; v <= maxMs + step * 0.001; v += step) {
            long ms = Math.round(v);
            out.add(new Tick(ms, formatTimeMs(ms)));
        }
        return out;
    }

    private static double niceStep(double range, int maxTicks) {
        double raw = range / Math.max(2, maxTicks);
        if (raw <= 0) return 1.0;
        // mag is the power of ten at or below raw, so norm lies in [1, 10) and the rounded-up step
        // is never smaller than raw.
        double mag = Math.pow(10.0, Math.floor(Math.log10(raw)));
        double norm = raw / mag;
        double nice;
        if (norm <= 1.0) nice = 1.0;
        else if (norm <= 2.0) nice = 2.0;
        else if (norm <= 5.0) nice = 5.0;
        else nice = 10.0;
        return nice * mag;
    }

    private static String formatValue(double v, double step) {
        if (step >= 1.0) return String.format(Locale.US, "%.0f", v);
        if (step >= 0.1) return String.format(Locale.US, "%.1f", v);
        // Finer steps get the decimals the step needs, so neighbouring ticks keep distinct labels.
        return String.format(Locale.US, "%." + (int) Math.ceil(-Math.log10(step) - 1e-9) + "f", v);
    }

    private static String formatTimeMs(long ms) {
        if (ms >= 60_000) {
            return String.format(Locale.US, "%.1fm", ms / 60000.0);
        }
        if (ms >= 1000) {
            return String.format(Locale.US, "%.1fs", ms / 1000.0);
        }
        return ms + "ms";
    }
}
