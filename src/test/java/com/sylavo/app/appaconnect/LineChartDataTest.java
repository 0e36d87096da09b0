package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The live chart's Y range (LineChartData.calculateSuitableLineChartYRange) through what the
 * device screens call. The rule: the scale S is the step below the first of 0.01, 0.1 ... 10000
 * not smaller than the largest |y|; the extremes are rounded outwards to whole steps of S/10
 * (max: ceil + 1, min: ceil - 1) and the plot bound lies a further S beyond; a bound is
 * recomputed only when its extreme comes within S/20 of the trigger level (rounded extreme
 * +- S/2) or moves more than S away from it.
 */
public class LineChartDataTest {
    private static final int POINTS = 70;

    private static String bounds(LineChartData chart) {
        return chart.getDecimalFormat_Y().format(chart.getChartMinY()) + " .. "
                + chart.getDecimalFormat_Y().format(chart.getChartMaxY());
    }

    /** 12.05: S = 10, steps of 1: max 14, min 12, so the plot runs 2 .. 24, labelled with one decimal. */
    @Test
    public void aValueIsFramedOneScaleStepBeyondItsRoundedExtremes() {
        LineChartData chart = new LineChartData();
        chart.resetData(POINTS, 12.05f);
        assertEquals(24f, chart.getChartMaxY(), 1e-4f);
        assertEquals(2f, chart.getChartMinY(), 1e-4f);
        assertEquals("2.0 .. 24.0", bounds(chart));
    }

    /** Triggers for 12.05: the max is recomputed outside (9, 18.5], the min outside [7.5, 17]. */
    @Test
    public void aChangeInsideTheHysteresisBandKeepsTheBounds() {
        LineChartData chart = new LineChartData();
        chart.resetData(POINTS, 12.05f);
        assertFalse(chart.pushYData(15f));
        assertFalse(chart.pushYData(10f));
        assertEquals("2.0 .. 24.0", bounds(chart));
    }

    /** 19 passes 18.5: max 20, plot 30, min kept; 3 passes 7.5: min ceil(3) - 1 = 2, plot -8, max kept. */
    @Test
    public void aChangeOutOfTheBandMovesOnlyThatBound() {
        LineChartData chart = new LineChartData();
        chart.resetData(POINTS, 12.05f);
        assertTrue(chart.pushYData(19f));
        assertEquals("2.0 .. 30.0", bounds(chart));
        assertTrue(chart.pushYData(3f));
        assertEquals("-8.0 .. 30.0", bounds(chart));
    }

    /** -500 scales as 500 (S = 100, steps of 10): max -490, min -510, plot -610 .. -390. */
    @Test
    public void negativeValuesScaleByTheirMagnitude() {
        LineChartData chart = new LineChartData();
        chart.resetData(POINTS, -500f);
        assertEquals(-390f, chart.getChartMaxY(), 1e-3f);
        assertEquals(-610f, chart.getChartMinY(), 1e-3f);
        assertEquals("-610.0 .. -390.0", bounds(chart));
    }
}
