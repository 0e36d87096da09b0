package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sylavo.lib.chart.BarChart;
import com.sylavo.lib.chart.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.DecimalFormat;

/**
 * The live chart's Y range (LineChartData.calculateSuitableLineChartYRange) through what the
 * device screens call. The rule: the scale S is the step below the first of 0.01, 0.1 ... 10000
 * not smaller than the largest |y|; the extremes are rounded outwards to whole steps of S/10
 * (max: ceil + 1, min: ceil - 1) and the plot bound lies a further S beyond; a bound is
 * recomputed only when its extreme comes within S/20 of the trigger level (rounded extreme
 * +- S/2) or moves more than S away from it. Then the chart views that draw such data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineChartDataTest {
    private static final int POINTS = 70;
    private static final DecimalFormat F = new DecimalFormat("0");
    private static final float[] X = {0, 5, 10}, Y = {0, 10, 5};

    /** A line chart with labels 0..x and 0..10, laid out 200 x 120. */
    private static LineChart lineChart(float x) {
        LineChart chart = new LineChart(RuntimeEnvironment.getApplication(), null);
        chart.setXLabel(0, x, 5, F);
        chart.setYLabel(0, 10, 5, F);
        chart.layout(0, 0, 200, 120);
        return chart;
    }

    private static Bitmap draw(View chart) {
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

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

    /** A new X range after the data redraws the line as if the range came first. */
    @Test
    public void lineChartRedrawsItsDataOnANewRange() {
        LineChart moved = lineChart(10);
        moved.setDataSeries(X, Y);
        moved.setXLabel(0, 20, 5, F);
        LineChart fresh = lineChart(20);
        fresh.setDataSeries(X, Y);
        assertTrue(draw(fresh).sameAs(draw(moved)));
    }

    /** The same for the bar chart. */
    @Test
    public void barChartRedrawsItsDataOnANewRange() {
        BarChart[] charts = new BarChart[2];
        for (int i = 0; i < 2; i++) {
            charts[i] = new BarChart(RuntimeEnvironment.getApplication(), null);
            charts[i].setXLabel(0, 10 + 10 * i, 5, F);
            charts[i].setYLabel(0, 10, 5, F);
            charts[i].layout(0, 0, 200, 120);
            charts[i].setDataSeries(new Float[]{0f, 5f, 10f}, new Float[]{0f, 10f, 5f});
        }
        charts[0].setXLabel(0, 20, 5, F);
        assertTrue(draw(charts[1]).sameAs(draw(charts[0])));
    }

    /**
     * Without labels, a chart inside padding draws as one without it moved by the padding. A level
     * line on whole-pixel grid lines, as smoothing of slanted or half-pixel ones varies with place.
     */
    @Test
    public void paddingMovesFrameAndLineAlike() {
        Bitmap[] shots = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            LineChart chart = new LineChart(RuntimeEnvironment.getApplication(), null);
            chart.showXLabel(false);
            chart.showYLabel(false);
            chart.setXLabel(0, 10, 3, F);
            chart.setYLabel(0, 10, 3, F);
            chart.setPadding(16 * i, 16 * i, 16 * i, 16 * i);
            chart.layout(0, 0, 200 + 32 * i, 120 + 32 * i);
            chart.setDataSeries(new float[]{0, 10}, new float[]{5, 5});
            shots[i] = draw(chart);
        }
        assertTrue(shots[0].sameAs(Bitmap.createBitmap(shots[1], 16, 16, 200, 120)));
    }

    /** As the screens set it: X labels hidden; here the Y range comes first. */
    @Test
    public void barChartTakesTheYRangeFirstWithXLabelsHidden() {
        BarChart chart = new BarChart(RuntimeEnvironment.getApplication(), null);
        chart.showXLabel(false);
        chart.setYLabel(0, 10, 5, F);
        chart.setXLabel(0, 10, 5, F);
    }

    @Test
    public void lineChartTakesAnEmptySeries() {
        lineChart(10).setDataSeries(new float[0], new float[0]);
    }
}
