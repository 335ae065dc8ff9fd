/*
 * Checks the axis ticks that ChartTicks builds for linear and millisecond ranges. Each case joins
 * the tick labels into one string and compares it with the expected sequence. The expected labels
 * show the step chosen, where the first and last tick fall inside the range, and how many decimals
 * or which time unit the labels use. Equal, inverted and non-finite ranges must give no ticks.
 */
package com.zendafen.androidcast.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ChartTicksTest {
    /**
     * Joins the labels with single spaces, so a whole tick sequence is checked by one string
     * comparison. An empty list gives an empty string.
     */
    private static String labels(List<ChartTicks.Tick> ticks) {
        return ticks.stream().map(t -> t.label).collect(Collectors.joining(" "));
    }

    @Test
    void linearStepsAreOneTwoOrFiveTimesAPowerOfTenLabelledByStep() {
        // With the range 0..730 and at most 8 ticks, the step is 100. The last tick, 700, stays
        // inside the range.
        assertEquals("0 100 200 300 400 500 600 700", labels(ChartTicks.linear(0, 730, 8)));
        assertEquals("20 40 60 80 100", labels(ChartTicks.linear(12, 110, 6)));
        // The first tick is -5, the first multiple of the step 5 at or above the minimum -7.
        assertEquals("-5 0 5 10 15 20", labels(ChartTicks.linear(-7, 23, 6)));
        assertEquals("0.2 0.4 0.6 0.8 1.0", labels(ChartTicks.linear(0.1, 1.0, 6)));
        assertEquals("0.01 0.02 0.03 0.04 0.05", labels(ChartTicks.linear(0.01, 0.05, 4)));
        // A step of 0.005 needs three decimals, so every label carries three: "0.100", not "0.1".
        assertEquals("0.100 0.105 0.110 0.115 0.120", labels(ChartTicks.linear(0.098, 0.122, 6)));
    }

    @Test
    void zeroTickJustAboveANegativeMinIsPlainZero() {
        List<ChartTicks.Tick> ticks = ChartTicks.linear(-0.3, 5.3, 6);
        assertEquals("0 1 2 3 4 5", labels(ticks));
        // Double.compare treats -0.0 and 0.0 as different, so this pins the first value to
        // positive zero.
        assertEquals(0, Double.compare(0.0, ticks.get(0).value));
    }

    @Test
    void timeTicksAreLabelledInMillisecondsSecondsAndMinutes() {
        // A step of 50 000 ms is labelled in a unit chosen per value. For example, 100 000 ms is
        // 100000 / 60000 = 1.67 minutes, shown as "1.7m".
        assertEquals("0ms 50.0s 1.7m 2.5m 3.3m", labels(ChartTicks.timeMs(0, 200_000, 4)));
    }

    @Test
    void emptyInvertedOrNonFiniteRangeHasNoTicks() {
        assertTrue(ChartTicks.linear(5, 5, 6).isEmpty());
        assertTrue(ChartTicks.linear(6, 5, 6).isEmpty());
        assertTrue(ChartTicks.linear(Double.NaN, 5, 6).isEmpty());
        assertTrue(ChartTicks.linear(0, Double.POSITIVE_INFINITY, 6).isEmpty());
        assertTrue(ChartTicks.timeMs(100, 100, 8).isEmpty());
        assertTrue(ChartTicks.timeMs(200, 100, 8).isEmpty());
    }
}
