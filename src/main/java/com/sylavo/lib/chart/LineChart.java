/*
 * Draws a line chart on top of BaseChart. setXLabel and setYLabel build evenly spaced axis values,
 * then format and measure their labels, and paint the label strips, labels and inner grid into the
 * shared mChartCanvas. setDataSeries stores the points, and calculateXYLine maps them into
 * mChartBoundary pixels as segment endpoints that onDraw strokes. Both label ranges must be set
 * before setDataSeries, because calculateXYLine reads their first and last values. onSizeChanged
 * repeats the board drawing and the mapping after BaseChart handles the new size.
 */
package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.text.DecimalFormat;

public class LineChart extends BaseChart {

	/**
	 * Formatted label strings, one per value, built only when that axis shows labels.
	 */
	private String[] mXLabel, mYLabel;
	/**
	 * Evenly spaced axis values; the first and last set the data range that is mapped onto
	 * mChartBoundary.
	 */
	private float[] mXLabelValue, mYLabelValue;
	/**
	 * Copies of the caller's data, cut to the shorter of the two input arrays.
	 */
	private float[] mXSeries, mYSeries;
	/**
	 * Segment endpoints in pixels, four floats per segment, in the layout Canvas.drawLines
	 * expects.
	 */
	private float[] mXYLine;
	private DecimalFormat mXLabelFormat, mYLabelFormat;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The line is drawn after super.onDraw, so it lands on top of whatever that call paints.
		if (mXSeries != null && mYSeries != null)
			canvas.drawLines(mXYLine, mXYLinePaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		DrawLineChartBoardLabel(mChartCanvas);
		if (mXSeries != null && mYSeries != null)
			calculateXYLine();
	}

	private void DrawLineChartBoardLabel(Canvas canvas) {
		// Both ranges must be set, since the grid reads them, and any label set that is shown must
		// already be formatted, otherwise nothing is drawn.
		if (canvas != null && mXLabelValue != null && mYLabelValue != null
				&& (!mShowXLabel || mXLabel != null)
				&& (!mShowYLabel || mYLabel != null)) {
			final float halfLabelHeight = mMaxYLabelDimension.height() / 2;
			// Background strips: one along the bottom as tall as the tallest X label, one down the
			// left as wide as the widest Y label.
			RectF rectXLabelBackground = new RectF(0, canvas.getHeight()
					- mMaxXLabelDimension.height(), canvas.getWidth(),
					canvas.getHeight());
			RectF rectYLabelBackground = new RectF(0, 0,
					mMaxYLabelDimension.width(), canvas.getHeight());
			canvas.drawRect(rectXLabelBackground, mLabelBackgroundPaint);
			canvas.drawRect(rectYLabelBackground, mLabelBackgroundPaint);

			if (mShowXLabel) {
				float fX = mChartBoundary.left;
				float fY = mChartBoundary.bottom
						+ Math.max(CHART_MARGIN, halfLabelHeight)
						+ mMaxXLabelDimension.height();
				// The first label sits at the left edge and the last at the right edge; 5 values
				// over a 400-pixel board land 100 pixels apart.
				float xInterval = mChartBoundary.width()
						/ (mXLabelValue.length - 1);
				for (String xLabel : mXLabel) {
					canvas.drawText(xLabel, fX, fY, mXLabelPaint);
					fX += xInterval;
				}
			}

			if (mShowYLabel) {
				// Y labels start at the bottom grid line and step upwards, each baseline half a
				// label height below its line so the text sits across it.
				float fX = mChartBoundary.left - CHART_MARGIN;
				float fY = mChartBoundary.bottom + halfLabelHeight;
				float yInterval = mChartBoundary.height()
						/ (mYLabelValue.length - 1);
				for (String yLabel : mYLabel) {
					canvas.drawText(yLabel, fX, fY, mYLabelPaint);
					fY -= yInterval;
				}
			}

			// draw chart inner grid
			// Draw x Axis Line
			float[] xGridLines = new float[(mXLabelValue.length << 2)];
			// Vertical grid lines are built from the right edge leftwards, one per X value, four
			// floats each.
			float xGridInterval = mChartBoundary.width()
					/ (mXLabelValue.length - 1);
			float x = mChartBoundary.right;
			for (int i = 0; i < (mXLabelValue.length << 2); i += 4) {
				xGridLines[i] = x;
				xGridLines[i + 1] = mChartBoundary.top;
				xGridLines[i + 2] = x;
				xGridLines[i + 3] = mChartBoundary.bottom;
				x -= xGridInterval;
			}

			// Draw y Axis Line
			float[] yGridLines = new float[(mYLabelValue.length << 2)];
			float yGridInterval = mChartBoundary.height()
					/ (mYLabelValue.length - 1);
			// Horizontal grid lines are built from the top edge downwards, one per Y value.
			float y = mChartBoundary.top;
			for (int i = 0; i < (mYLabelValue.length << 2); i += 4) {
				yGridLines[i] = mChartBoundary.left;
				yGridLines[i + 1] = y;
				yGridLines[i + 2] = mChartBoundary.right;
				yGridLines[i + 3] = y;
				y += yGridInterval;
			}

			// Offset 4 with a count of (n-2)*4 skips the first and last lines, which lie on the
			// board edges. With 5 values, 20 floats are built and the three inner lines are drawn;
			// with 2 values, none are drawn.
			canvas.drawLines(xGridLines, 4, (mXLabelValue.length - 2) << 2,
					mChartInnerGridPaint);
			canvas.drawLines(yGridLines, 4, (mYLabelValue.length - 2) << 2,
					mChartInnerGridPaint);
		}
	}

	public void setXLabel(float startValue, float endValue, int divisionAmount,
			DecimalFormat xLabelFormat) {
		// Values run evenly from startValue to endValue inclusive; for example, 0, 100 and 5
		// divisions give 0, 25, 50, 75, 100.
		mXLabelValue = new float[divisionAmount];
		float interval = (endValue - startValue) / (divisionAmount - 1);
		for (int i = 0; i < divisionAmount; i++)
			mXLabelValue[i] = startValue + (interval * i);
		mXLabelFormat = xLabelFormat;
		FormatXLabel();
		changeSize();
		DrawLineChartBoardLabel(mChartCanvas);
		// The boundary and range may have changed, so the data line is recomputed as well.
		if (mXSeries != null && mYSeries != null)
			calculateXYLine();
		if (isShown())
			invalidate();
	}

	/**
	 * Reformats and remeasures the existing values only. Nothing is resized, redrawn or
	 * invalidated here, so the new text shows when the board is next drawn, for instance by
	 * onSizeChanged.
	 */
	public void setXLabelFormat(DecimalFormat xLabelFormat) {
		mXLabelFormat = xLabelFormat;
		FormatXLabel();
	}

	private void FormatXLabel() {
		// Sizes start at zero, so a hidden X axis leaves a 1 by 1 dimension; the +1 adds a pixel
		// to the largest measured label.
		int maxWidth = 0;
		int maxHeight = 0;
		Rect rectLabel = new Rect();
		if (mShowXLabel) {
			mXLabel = new String[mXLabelValue.length];
			for (int i = 0; i < mXLabelValue.length; i++) {
				mXLabel[i] = mXLabelFormat.format(mXLabelValue[i]);
				mXLabelPaint.getTextBounds(mXLabel[i], 0, mXLabel[i].length(),
						rectLabel);
				maxWidth = Math.max(maxWidth, rectLabel.width());
				maxHeight = Math.max(maxHeight, rectLabel.height());
			}
		}
		mMaxXLabelDimension = new RectF(0, 0, maxWidth + 1, maxHeight + 1);
	}

	public void setYLabel(float startValue, float endValue, int divisionAmount,
			DecimalFormat yLabelFormat) {
		mYLabelValue = new float[divisionAmount];
		float interval = (endValue - startValue) / (divisionAmount - 1);
		for (int i = 0; i < divisionAmount; i++)
			mYLabelValue[i] = startValue + (interval * i);
		mYLabelFormat = yLabelFormat;
		FormatYLabel();
		changeSize();
		DrawLineChartBoardLabel(mChartCanvas);
		if (mXSeries != null && mYSeries != null)
			calculateXYLine();
		if (isShown())
			invalidate();
	}

	public void setYLabelFormat(DecimalFormat yLabelFormat) {
		mYLabelFormat = yLabelFormat;
		FormatYLabel();
	}

	private void FormatYLabel() {
		// Here the maxima start from the previous stored size minus its +1, so the Y dimension can
		// grow but not shrink across calls. For example, a stored width of 31 stays 31 when the
		// new labels measure 20.
		int maxWidth = (int) (mMaxYLabelDimension.right - 1);
		int maxHeight = (int) (mMaxYLabelDimension.bottom - 1);
		Rect rectLabel = new Rect();
		if (mShowYLabel) {
			mYLabel = new String[mYLabelValue.length];
			for (int i = 0; i < mYLabelValue.length; i++) {
				mYLabel[i] = mYLabelFormat.format(mYLabelValue[i]);
				mYLabelPaint.getTextBounds(mYLabel[i], 0, mYLabel[i].length(),
						rectLabel);
				maxWidth = Math.max(maxWidth, rectLabel.width());
				maxHeight = Math.max(maxHeight, rectLabel.height());
			}
		}
		mMaxYLabelDimension = new RectF(0, 0, maxWidth + 1, maxHeight + 1);
	}

	/**
	 * Both label ranges must already be set, since calculateXYLine reads them; the extra entries
	 * of the longer array are dropped.
	 */
	public void setDataSeries(float[] xData, float[] yData) {
		int length = Math.min(xData.length, yData.length);
		mXSeries = new float[length];
		mYSeries = new float[length];
		for (int i = 0; i < length; i++) {
			mXSeries[i] = xData[i];
			mYSeries[i] = yData[i];
		}
		calculateXYLine();
		if (isShown())
			invalidate();
	}

	private void calculateXYLine() {
		int length = mXSeries.length;
		// Linear map: xk is width divided by range, and xb is chosen so the first label value
		// lands on left. For labels 0 to 100 with left 50 and right 250, xk is 2 and xb is 50, so
		// x = 30 maps to 110.
		float xk = (mChartBoundary.right - mChartBoundary.left)
				/ (mXLabelValue[mXLabelValue.length - 1] - mXLabelValue[0]);
		float xb = mChartBoundary.left - xk * mXLabelValue[0];
		// yk is negative because screen y grows downward, so the first Y value maps to bottom and
		// the last to top.
		float yk = (mChartBoundary.top - mChartBoundary.bottom)
				/ (mYLabelValue[mYLabelValue.length - 1] - mYLabelValue[0]);
		float yb = mChartBoundary.bottom - yk * mYLabelValue[0];

		// One segment of four floats per consecutive pair of points. Three points give 8 floats:
		// p0 p1 p1 p2. A single point or none gives no segment.
		mXYLine = new float[Math.max(length - 1, 0) << 2];
		for (int i = 0, j = 0; i < length; i++, j += 4) {
			float x;
			// Values outside the label range are clamped to its ends, so x = 150 in the example
			// above is drawn at 250.
			if (mXSeries[i] < mXLabelValue[0])
				x = mXLabelValue[0] * xk + xb;
			else if (mXSeries[i] > mXLabelValue[mXLabelValue.length - 1])
				x = mXLabelValue[mXLabelValue.length - 1] * xk + xb;
			else
				x = mXSeries[i] * xk + xb;

			float y;
			if (mYSeries[i] < mYLabelValue[0])
				y = mYLabelValue[0] * yk + yb;
			else if (mYSeries[i] > mYLabelValue[mYLabelValue.length - 1])
				y = mYLabelValue[mYLabelValue.length - 1] * yk + yb;
			else
				y = mYSeries[i] * yk + yb;

			// Each point before the last opens segment i at j, and each point after the first
			// closes segment i-1 at j-2, so the last point writes only the closing pair.
			if (j < mXYLine.length) {
				mXYLine[j] = x;
				mXYLine[j + 1] = y;
			}

			if (j > 2) {
				mXYLine[j - 2] = x;
				mXYLine[j - 1] = y;
			}
		}
	}

}
