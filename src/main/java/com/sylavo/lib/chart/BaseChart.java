/*
 * Draws a chart view from an offscreen bitmap: after each size change the view works out its
 * content area, then `changeSize` fits the plotting rectangle inside it and paints the background
 * and border into a new bitmap. Subclasses draw labels and grid onto `mChartCanvas`, and `onDraw`
 * copies the bitmap to the screen. The label size rectangles must be set before `changeSize` runs,
 * because they decide the margins. Any drawing done on the old canvas is lost on each
 * `changeSize`.
 */
package com.sylavo.lib.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class BaseChart extends View {

    protected static final int LABEL_BACKGROUND_COLOR = 0xffffffff;
    protected static final int CHART_BACKGROUND_COLOR = 0xffdddddd;
    protected static final int CHART_XY_LINE_COLOR = 0xff0000ff;
    protected static final int CHART_INNER_GRID_COLOR = 0xff888888;
    protected static final int CHART_BORDER_COLOR = 0xff555555;
    protected static final float CHART_MARGIN = 5;

    /**
     * Gaps next to the plotting rectangle, recomputed by `changeSize` from the label flags and
     * label sizes.
     */
    protected float mLeftChartMargin;
    protected float mBottomChartMargin;

    /**
     * `mContextBoundary` is the padded content area in view co-ordinates; `mChartBoundary` is the
     * plotting rectangle inside it.
     */
    protected RectF mContextBoundary = new RectF();
    protected RectF mChartBoundary = new RectF();

    protected Paint mLabelBackgroundPaint;
    protected Paint mChartBorderPaint;
    protected Paint mChartBackgroundPaint;
    protected Paint mChartInnerGridPaint;
    protected Paint mXLabelPaint;
    protected Paint mYLabelPaint;
    protected Paint mXYLinePaint;

    protected Bitmap mChartBitmap;
    protected Canvas mChartCanvas;

    protected boolean mShowXLabel = true;
    protected boolean mShowYLabel = true;

    /**
     * Largest label width and height plus one pixel, written by subclasses; they stay zero-sized
     * until labels are formatted.
     */
    protected RectF mMaxXLabelDimension = new RectF();
    protected RectF mMaxYLabelDimension = new RectF();

    public BaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        TypedValue value = new TypedValue();
        Resources.Theme theme = context.getTheme();
        Resources resources = context.getResources();

        mChartBorderPaint = new Paint();
        // Stroke widths are read without resolving references and taken as raw floats through
        // `getFloat`, reusing one `TypedValue`.
        resources.getValue(R.dimen.chart_border_stroke_width, value, false);
        mChartBorderPaint.setStrokeWidth(value.getFloat());

        mChartInnerGridPaint = new Paint();
        resources.getValue(R.dimen.chart_inner_grid_stroke_width, value, false);
        mChartInnerGridPaint.setStrokeWidth(value.getFloat());
        // Dashes of 3 px drawn and 3 px skipped, so the inner grid stays lighter than the solid
        // border.
        mChartInnerGridPaint.setPathEffect(new DashPathEffect(new float[]{3, 3}, 0));

        mChartBackgroundPaint = new Paint();
        mLabelBackgroundPaint = new Paint();


        mChartBorderPaint.setColor(resources.getColor(R.color.color_border, theme));
        mChartInnerGridPaint.setColor(resources.getColor(R.color.color_inner_grid, theme));
        mChartBackgroundPaint.setColor(resources.getColor(R.color.color_chart_background, theme));
        mLabelBackgroundPaint.setColor(resources.getColor(R.color.color_label_background, theme));

        mXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Centred alignment makes the x passed to `drawText` the middle of each X label.
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);
        mXLabelPaint.setTextSize(context.getResources().getDimension(R.dimen.chart_x_label_size));

        mYLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Right alignment ends each Y label at the given x, so labels sit to the left of the chart
        // edge.
        mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mYLabelPaint.setTextSize(context.getResources().getDimension(R.dimen.chart_y_label_size));

        mXYLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mXYLinePaint.setColor(resources.getColor(R.color.color_xy_line));
        resources.getValue(R.dimen.linechart_line_stroke_width, value, false);
        mXYLinePaint.setStrokeWidth(value.getFloat());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after `init`, so a solid root background overrides the resource colours for both
        // backgrounds and the chart blends into the screen.
        View activityView = getRootView();
        Drawable activityBackground = activityView.getBackground();
        if (activityBackground instanceof ColorDrawable) {
            int color = ((ColorDrawable) activityBackground).getColor();
            mLabelBackgroundPaint.setColor(color);
            mChartBackgroundPaint.setColor(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mChartBitmap, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minContainerWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int newContainerWidth = Math.max(minContainerWidth, MeasureSpec.getSize(widthMeasureSpec));
        // Height is capped at the width plus vertical padding, so the content area is never taller
        // than it is wide. For example, width 400, no padding and an available height of 600 give
        // a 400 × 400 view.
        int minContainerHeight = getPaddingBottom() + newContainerWidth + getPaddingTop();
        int newContainerHeight = Math.min(MeasureSpec.getSize(heightMeasureSpec), minContainerHeight);
        setMeasuredDimension(newContainerWidth, newContainerHeight);
    }

    @Override
    protected void onSizeChanged(int newContainerWidth, int newContainerHeight, int oldContainerWidth, int oldContainerHeight) {
        super.onSizeChanged(newContainerWidth, newContainerHeight, oldContainerWidth, oldContainerHeight);

        // Extract padding information
        float paddingLeftRight = getPaddingLeft()+getPaddingRight();
        float paddingTopBottom = getPaddingTop()+getPaddingBottom();

        // Right and bottom are inclusive pixel positions, hence the -1 here and +1 when sizing the
        // bitmap: 420 wide with 10+10 padding gives right 409 and a 410 px bitmap.
        mContextBoundary = new RectF(0, 0, newContainerWidth - paddingLeftRight - 1, newContainerHeight - paddingTopBottom - 1);
        mContextBoundary.offsetTo(getPaddingLeft(), getPaddingTop());

        changeSize();
    }

    protected void changeSize() {
        // Y labels need 10 px between their right edge and the chart; without them the chart
        // starts at the content edge.
        mLeftChartMargin = mShowYLabel ? 10 : 0;
        mBottomChartMargin = Math.max((mShowXLabel ? CHART_MARGIN : 0), mMaxYLabelDimension.height() / 2);

        // Top gives half a Y label height so the top label, centred on the top line, is not
        // clipped. Right gives half an X label width for the last centred X label. For example, Y
        // labels 31 × 13 and content left 10 give left 10 + 31 + 10 = 51 and a top offset of 6.5.
        mChartBoundary = new RectF(mContextBoundary.left + mMaxYLabelDimension.width() + mLeftChartMargin,
                mContextBoundary.top + mMaxYLabelDimension.height() / 2,
                mContextBoundary.right - mMaxXLabelDimension.width() / 2,
                mContextBoundary.bottom - mMaxXLabelDimension.height() - mBottomChartMargin);

        // A fresh blank bitmap on every call, so labels drawn earlier are lost and must be redrawn
        // by the caller. It shares the view's co-ordinates, as the data line drawn in onDraw does,
        // so it spans from the view's origin to the content's right and bottom.
        mChartBitmap = Bitmap.createBitmap((int) (mContextBoundary.right + 1), (int) (mContextBoundary.bottom + 1), Bitmap.Config.ARGB_8888);
        mChartCanvas = new Canvas(mChartBitmap);

        {
            mChartCanvas.drawRect(mChartBoundary, mChartBackgroundPaint);

            // Draw chart border
            mChartCanvas.drawLine(mChartBoundary.left, mChartBoundary.top, mChartBoundary.right, mChartBoundary.top, mChartBorderPaint);
            mChartCanvas.drawLine(mChartBoundary.left, mChartBoundary.bottom, mChartBoundary.right, mChartBoundary.bottom, mChartBorderPaint);
            mChartCanvas.drawLine(mChartBoundary.left, mChartBoundary.top, mChartBoundary.left, mChartBoundary.bottom, mChartBorderPaint);
            mChartCanvas.drawLine(mChartBoundary.right, mChartBoundary.top, mChartBoundary.right, mChartBoundary.bottom, mChartBorderPaint);
        }
    }

    /**
     * Only stores the flag; margins and labels reflect it the next time `changeSize` and the
     * subclass label formatting run.
     */
    public void showXLabel(boolean show) {
        mShowXLabel = show;
    }

    public void showYLabel(boolean show) {
        mShowYLabel = show;
    }

    public void setLineStrokeWidth(float value) {
        mXYLinePaint.setStrokeWidth(value);
    }

    /**
     * New text sizes change measured label bounds only when labels are next formatted.
     */
    public void setXTextSize(float size) {
        mXLabelPaint.setTextSize(size);
    }

    public void setYTextSize(float size) {
        mYLabelPaint.setTextSize(size);
    }
}
