package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.text.DecimalFormat;

/**
 * Line chart drawn in two layers. Border, grid and labels go into the base class bitmap, while the
 * data polyline is drawn straight onto the view canvas each frame, so new data needs only an
 * invalidate and not a bitmap rebuild.
 */
public class BarChart extends BaseChart {
    private DecimalFormat mXLabelFormat;
    private DecimalFormat mYLabelFormat;

    private String[] mXLabel;
    private float[] mXLabelValue;

    private String[] mYLabel;
    private float[] mYLabelValue;

    private Float[] mXSeries;
    private Float[] mYSeries;
    private float[] mXYLine;    // Co-ordinate of input data in bitmap

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ((mXSeries != null) && (mYSeries != null)) {
            // mXYLine holds 4 floats per segment, and consecutive segments share their endpoints.
            canvas.drawLines(mXYLine, 0, mXYLine.length, mXYLinePaint);
        }
    }

    @Override
    protected void onSizeChanged(int newContainerWidth, int newContainerHeight, int oldContainerWidth, int oldContainerHeight) {
        super.onSizeChanged(newContainerWidth, newContainerHeight, oldContainerWidth, oldContainerHeight);

        // super.onSizeChanged must run first because it replaces mChartBitmap, mChartCanvas and
        // mChartBoundary; labels and data coordinates are then redone against the new ones.
        DrawLineChartBoardLabel(mChartCanvas);

        if ((mXSeries != null) && (mYSeries != null)) {
            calculateXYLine();
        }
    }

    /**
     * Returns early before the first size change (no canvas yet), while either axis has no range
     * (the grid reads both) or while an enabled axis has no labels.
     */
    private void DrawLineChartBoardLabel(Canvas canvas) {
        if ((canvas == null) || (mXLabelValue == null) || (mYLabelValue == null)) {
            return;
        }

        if (mShowXLabel) {
            if (mXLabel == null) {
                return;
            }
        }

        if (mShowYLabel) {
            if (mYLabel == null) {
                return;
            }
        }

        {
            // These strips paint over any text already on the bitmap before the labels are
            // redrawn.
            RectF rectBottom = new RectF(0, canvas.getHeight() - mMaxXLabelDimension.height(), canvas.getWidth(), canvas.getHeight());
            RectF rectLeft = new RectF(0, 0, mMaxYLabelDimension.width(), canvas.getHeight());
            canvas.drawRect(rectBottom, mLabelBackgroundPaint);
            canvas.drawRect(rectLeft, mLabelBackgroundPaint);
        }

        if (mShowXLabel) {
            float x0 = mChartBoundary.left;
            // The baseline sits below the chart by the same margin changeSize reserves, plus one
            // label height.
            float y0 = mChartBoundary.bottom + Math.max(CHART_MARGIN, mMaxYLabelDimension.height()/2) + mMaxXLabelDimension.height();
            // Labels span both edges, so n labels give n-1 gaps: a width of 300 with 4 labels puts
            // them 100 apart.
            float xPoint = mChartBoundary.width() / (mXLabelValue.length - 1);
            for (String label : mXLabel) {
                canvas.drawText(label, x0, y0, mXLabelPaint);
                x0 += xPoint;
            }
        }

        if (mShowYLabel) {
            float x0 = mChartBoundary.left - CHART_MARGIN;
            // Adding half the text height roughly centres each right-aligned label on its grid
            // line; the first value goes at the bottom.
            float y0 = mChartBoundary.bottom + mMaxYLabelDimension.height()/2;
            float yPoint = mChartBoundary.height() / (mYLabelValue.length - 1);
            for (String label : mYLabel) {
                canvas.drawText(label, x0, y0, mYLabelPaint);
                y0 -= yPoint;
            }
        }

        {
            // Four floats per line, built from the right edge leftwards. The draw call skips the
            // first and last lines, which coincide with the border: with 5 labels it draws floats
            // 4 to 15, the three inner lines.
            float[] vGrid = new float[mXLabelValue.length << 2];
            float xGrid = mChartBoundary.right;
            float xStep = mChartBoundary.width() / (mXLabelValue.length - 1);

            for (int i=0; i<mXLabelValue.length<<2; i+=4) {
                vGrid[i] = xGrid;
                vGrid[i + 1] = mChartBoundary.top;
                vGrid[i + 2] = xGrid;
                vGrid[i + 3] = mChartBoundary.bottom;
                xGrid -= xStep;
            }

            // Draw inner grid vertical lines
            canvas.drawLines(vGrid, 4, (mXLabelValue.length-2)<<2, mChartInnerGridPaint);

            // Same layout for the horizontal lines, built from the top down and trimmed the same
            // way.
            float[] hGrid = new float[mYLabelValue.length << 2];
            float yGrid = mChartBoundary.top;
            float yStep = mChartBoundary.height() / (mYLabelValue.length - 1);

            for (int i=0; i<mYLabelValue.length<<2; i+=4) {
                hGrid[i] = mChartBoundary.left;
                hGrid[i + 1] = yGrid;
                hGrid[i + 2] = mChartBoundary.right;
                hGrid[i + 3] = yGrid;
                yGrid += yStep;
            }

            // Draw inner grid horizontal lines
            canvas.drawLines(hGrid, 4, (mYLabelValue.length-2)<<2, mChartInnerGridPaint);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //
    // Set axis XY Label Name and grid height
    //
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * @brief Set-up X label formatting.
     * @param format formatting of X labels.
     *
     * Keys to use in the pattern are:
     *   0 – An unsigned digit
     *   # – An unsigned digit, omits if not a significant digit
     *   . – Decimal place, places where to split whole and fraction digits
     *   , – Grouping separator
     *   - – Minus sign
     *   % – Puts number as percentage
     *   E – Separates mantissa and exponent
     *   ; – Separates positive and negative sub-patterns
     *   ¤ – Currency sign character
     *   ‘ – Used to quote special characters
    */
    public void setXLabelFormat (DecimalFormat format) {
        // setXLabel must be called first, otherwise mXLabelValue is null when X labels are shown.
        // Only the strings and measured size change; the chart boundary and bitmap are not redone
        // here.
        mXLabelFormat = format;
        FormatXLabel();
    }

    /**
     * @brief Set-up X label data.
     * @param from lowest label.
     * @param to largest label.
     * @param num number of labels.
     * @param format formatting of X labels.
     *
     * Keys to use in the pattern are:
     *   0 – An unsigned digit
     *   # – An unsigned digit, omits if not a significant digit
     *   . – Decimal place, places where to split whole and fraction digits
     *   , – Grouping separator
     *   - – Minus sign
     *   % – Puts number as percentage
     *   E – Separates mantissa and exponent
     *   ; – Separates positive and negative sub-patterns
     *   ¤ – Currency sign character
     *   ‘ – Used to quote special characters
     */
    public void setXLabel(float from, float to, int num, DecimalFormat format) {
        // Evenly spaced from..to inclusive: from 0, to 100, num 5 gives 0, 25, 50, 75, 100. num
        // must be at least 2, since 1 makes the step a division by zero.
        mXLabelValue = new float[num];
        float step = (to - from) / (num - 1);
        for (int i = 0; i < num; i++) {
            // Each value is computed from i rather than summed, so rounding does not accumulate.
            mXLabelValue[i] = (from + i * step);
        }

        mXLabelFormat = format;
        // Formatting comes before changeSize because the boundary uses the measured label size.
        // changeSize then makes a blank bitmap, so the labels are redrawn after it.
        FormatXLabel();

        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);

        // The boundary and range may have changed, so data coordinates are redone as well.
        if ((mXSeries != null) && (mYSeries != null)) {
            calculateXYLine();
        }
        if (isShown()) {
            invalidate();
        }
    }

    private void FormatXLabel() {
        Rect bounds = new Rect();
        int hMaxLabel = 0;
        int wMaxLabel = 0;

        if (mShowXLabel) {
            // When labels are hidden, mXLabel keeps its previous content and the size below
            // becomes 1×1.
            mXLabel = new String[mXLabelValue.length];
            for (int i = 0; i < mXLabelValue.length; i++) {
                mXLabel[i] = mXLabelFormat.format(mXLabelValue[i]);
                mXLabelPaint.getTextBounds(mXLabel[i], 0, mXLabel[i].length(), bounds);
                wMaxLabel = Math.max(wMaxLabel, bounds.width());
                hMaxLabel = Math.max(hMaxLabel, bounds.height());
            }
        }

        // One extra pixel each way around the largest label.
        hMaxLabel++;
        wMaxLabel++;

        mMaxXLabelDimension = new RectF(0, 0, wMaxLabel, hMaxLabel);
    }

    public void setYLabelFormat(DecimalFormat format) {
        mYLabelFormat = format;
        FormatYLabel();
    }

    /**
     * Same as setXLabel for the Y axis; the first value is drawn at the bottom.
     */
    public void setYLabel(float from, float to, int num, DecimalFormat format) {
        mYLabelValue = new float[num];
        float step = (to - from) / (num - 1);
        for (int i = 0; i < num; i++) {
            mYLabelValue[i] = (from + i * step);
        }

        mYLabelFormat = format;
        FormatYLabel();

        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);

        if ((mXSeries != null) && (mYSeries != null)) {
            calculateXYLine();
        }
        if (isShown()) {
            invalidate();
        }
    }

    private void FormatYLabel() {
        Rect bounds = new Rect();
        int hMaxLabel = 0;
        int wMaxLabel = 0;

        if (mShowYLabel) {
            mYLabel = new String[mYLabelValue.length];
            for (int i = 0; i < mYLabelValue.length; i++) {
                mYLabel[i] = mYLabelFormat.format(mYLabelValue[i]);
                mYLabelPaint.getTextBounds(mYLabel[i], 0, mYLabel[i].length(), bounds);
                wMaxLabel = Math.max(wMaxLabel, bounds.width());
                hMaxLabel = Math.max(hMaxLabel, bounds.height());
            }
        }

        hMaxLabel++;
        wMaxLabel++;

        mMaxYLabelDimension = new RectF(0, 0, wMaxLabel, hMaxLabel);
    }

    //////////////////////////////////////////////////////////////////////////////////
    //
    // Set series data and draw them
    //
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * @brief Set-up XY data and calculate co-ordinate of XY points.
     * @param x x input data.
     * @param y y input data.
     */

    public void setDataSeries(Float[] x, Float[] y) {
        // Series are cut to the shorter array, and only references are copied.
        if (x.length > y.length) {
            mXSeries = new Float[y.length];
            mYSeries = new Float[y.length];
        } else {
            mYSeries = new Float[x.length];
            mXSeries = new Float[x.length];
        }

        for (int i = 0; i < mXSeries.length; i++) {
            mXSeries[i] = x[i];
            mYSeries[i] = y[i];
        }

        // Both label ranges must already be set, because the mapping reads them.
        calculateXYLine();

        // Re-draw the view
        if (isShown()) {
            invalidate();
        }
    }

    private void calculateXYLine() {
        // Linear mapping from data values to bitmap co-ordinates
        // x' = ax + b, y' = cy + d
        float a = (mChartBoundary.right - mChartBoundary.left) / (mXLabelValue[mXLabelValue.length - 1] - mXLabelValue[0]);
        // Maps the first X label to the left edge and the last to the right: left 50, right 350
        // and labels 0..100 give a = 3 and b = 50, so x = 40 lands at 170.
        float b = mChartBoundary.left - mXLabelValue[0] * a;

        // c is negative because screen y grows downward: top 10, bottom 210 and labels 0..50 give
        // c = -4 and d = 210, so y = 25 lands at 110.
        float c = (mChartBoundary.top - mChartBoundary.bottom) / (mYLabelValue[mYLabelValue.length - 1] - mYLabelValue[0]);
        float d = mChartBoundary.bottom - mYLabelValue[0] * c;

        // Convert the abscissa and ordinate of the data arrays into pairs of coordinates
        mXYLine = new float[Math.max(mXSeries.length - 1, 0) << 2];

        // n points make n-1 segments of 4 floats; an empty series makes none.
        float x1;
        float y1;
        int j = 0, k = 0;

        while (j < mXSeries.length) {
            // Values outside the label range are pinned to the nearest chart edge.
            x1 = (mXSeries[j] < mXLabelValue[0]) ? (a * mXLabelValue[0] + b) :
                    ((mXSeries[j] > mXLabelValue[mXLabelValue.length - 1]) ?
                            (a * mXLabelValue[mXLabelValue.length - 1] + b) : (a * mXSeries[j] + b));

            y1 = (mYSeries[j] < mYLabelValue[0]) ? (c * mYLabelValue[0] + d) :
                    ((mYSeries[j] > mYLabelValue[mYLabelValue.length - 1]) ?
                            (c * mYLabelValue[mYLabelValue.length - 1] + d) : (c * mYSeries[j] + d));

            // Each point starts segment j (index 4j) unless it is the last, and ends segment j-1
            // (index 4j-2) unless it is the first. For 3 points there are 8 floats, and point 1
            // fills [4,5] and [2,3].
            if (k < mXYLine.length) {
                mXYLine[k] = x1;
                mXYLine[k + 1] = y1;
            }
            if (k > 2) {
                mXYLine[k - 2] = x1;
                mXYLine[k - 1] = y1;
            }

            j++;
            k += 4;
        }
    }
}
