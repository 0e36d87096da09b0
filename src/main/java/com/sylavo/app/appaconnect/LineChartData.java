/*
 * Holds a fixed-length rolling Y series against X indices 0 to n-1, and derives a padded Y plot
 * range and a matching number format for a line chart. resetData must run first with at least one
 * point: it builds both series and the range, while pushYData, getChartMaxX and the range
 * calculation all index into the lists and fail when they are empty. pushYData then slides the
 * window one value at a time and reports whether the plot bounds moved. The Parcelable methods
 * write and read the scalar fields and both series in one fixed order.
 */
package com.sylavo.app.appaconnect;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class LineChartData implements Parcelable {
    public static final Creator<LineChartData> CREATOR = new Creator<LineChartData>() {
        @Override
        public LineChartData createFromParcel(Parcel in) {
            return new LineChartData(in);
        }

        @Override
        public LineChartData[] newArray(int size) {
            return new LineChartData[size];
        }
    };
    /**
     * Indexed by mPlotScale in step with NUMBER_SCALE, so larger magnitudes are shown with fewer
     * decimals; each pattern spells out its negative form.
     */
    private static final String[] SCALE_TO_FORMAT = {"0.000;-0.000", "0.00;-0.00", "0.0;-0.0", "0.0;-0.0", "0.0;-0.0", "0;-0", "0;-0"};
    /**
     * Magnitude steps rising tenfold from 0.01 to 10000; an index into this array is the plot
     * scale.
     */
    private static final float[] NUMBER_SCALE = {1.0E-2F, 0.1F, 1.0F, 10.0F, 100F, 1000.0F, 10000.0F};
    private final ArrayList<Float> mXSeries = new ArrayList<>();
    private final ArrayList<Float> mYSeries = new ArrayList<>();
    private float mMaxPlotY = 1.0f;
    private float mMinPlotY = 0.0f;
    private float mMaxY = 1.0f;
    private float mMinY = 0.0f;
    private int mPlotScale = 0;

    public LineChartData() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a null array leaves that series
     * empty.
     */
    protected LineChartData(Parcel in) {
        mMaxPlotY = in.readFloat();
        mMinPlotY = in.readFloat();
        mMaxY = in.readFloat();
        mMinY = in.readFloat();
        mPlotScale = in.readInt();
        {
            float[] dataX = in.createFloatArray();
            if (dataX != null) {
                int len = dataX.length;
                for (int i = 0; i < len; i++)
                    mXSeries.add(dataX[i]);
            }
        }
        {
            float[] dataY = in.createFloatArray();
            if (dataY != null) {
                int len = dataY.length;
                for (int i = 0; i < len; i++)
                    mYSeries.add(dataY[i]);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mMaxPlotY);
        dest.writeFloat(mMinPlotY);
        dest.writeFloat(mMaxY);
        dest.writeFloat(mMinY);
        dest.writeInt(mPlotScale);
        // The series are copied into primitive arrays because Parcel writes float[] rather than
        // lists of Float.
        dest.writeFloatArray(getXData());
        dest.writeFloatArray(getYData());
    }

    /**
     * For example, resetData(3, 5f) gives X = [0, 1, 2] and Y = [5, 5, 5]; the range is then
     * recomputed unconditionally, so numberOfPoint must be at least 1.
     */
    public void resetData(int numberOfPoint, float initValue) {
        mXSeries.clear();
        mYSeries.clear();
        for (float x = 0f; x < numberOfPoint; x++) {
            mXSeries.add(x);
            mYSeries.add(initValue);
        }
        calculateSuitableLineChartYRange(true);
    }

    public float[] getXData() {
        float[] xData = new float[mXSeries.size()];
        Iterator<Float> iterator = mXSeries.iterator();
        int i = 0;
        while (iterator.hasNext()) xData[i++] = iterator.next();
        return xData;
    }

    public float[] getYData() {
        float[] yData = new float[mYSeries.size()];
        Iterator<Float> iterator = mYSeries.iterator();
        int i = 0;
        while (iterator.hasNext()) yData[i++] = iterator.next();
        return yData;
    }

    /**
     * Drops the oldest Y value and appends the new one, so the length stays equal to the X series,
     * which is left unchanged; returns true when a plot bound was recalculated.
     */
    public boolean pushYData(float y) {
        mYSeries.remove(0);
        mYSeries.add(y);
        return calculateSuitableLineChartYRange(false);
    }

    public DecimalFormat getDecimalFormat_Y() {
        // A new formatter is built on each call for the scale chosen by the latest range
        // calculation.
        return new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]);
    }

    public float getChartMaxX() {
        // After resetData(n, ...) this is n - 1.
        return mXSeries.get(mXSeries.size() - 1);
    }

    public float getChartMaxY() {
        return mMaxPlotY;
    }

    public float getChartMinY() {
        return mMinPlotY;
    }

    /**
     * Returns i - 1 for the first i from 1 such that |y| <= NUMBER_SCALE[i], or the last index
     * when |y| exceeds 10000; for example 0.05 gives 0, 5 gives 2 and 50000 gives 6.
     */
    private int findNumberScale(float y) {
        int i, height;
        height = NUMBER_SCALE.length;
        y = Math.abs(y);
        for (i = 1; i < height; i++)
            if (y <= NUMBER_SCALE[i])
                break;
        i--;
        if (i < 0) i = NUMBER_SCALE.length - 1;
        return i;
    }

    private boolean calculateSuitableLineChartYRange(boolean isInitializing) {
        // Starts from the first value, so the Y series must not be empty.
        float maxY = mYSeries.get(0), minY = mYSeries.get(0);
        boolean isChanged = false;
        for (float y : mYSeries) {
            if (maxY < y) maxY = y;
            if (minY > y) minY = y;
        }
        // Whichever of the maximum and minimum has the larger magnitude decides the scale.
        mPlotScale = Math.max(findNumberScale(maxY), findNumberScale(minY));

        // One step finer than the plot scale, used as the rounding step for the bounds.
        int smallScale = mPlotScale == 0 ? 0 : mPlotScale - 1;

        // Recompute the upper bound when the maximum drops well below it or comes close to it
        if (isInitializing || (maxY < mMaxY - NUMBER_SCALE[mPlotScale] || maxY > (mMaxY - NUMBER_SCALE[mPlotScale] / 20))) {
            // After resetData(3, 5f) the scale step is 1.0 and mMaxY is about 5.6, so a later
            // maximum below about 4.6 or above about 5.55 triggers a recalculation.
            isChanged = true;
            // Rounds the maximum up to a multiple of the finer step and adds one more step; mMaxY
            // then sits half a scale step above that value and mMaxPlotY a whole step above it.
            // For a maximum of 5 with step 0.1: 5.1, then about 5.6 and 6.1.
            maxY = (float) (Math.ceil(maxY / NUMBER_SCALE[smallScale]) + 1) * NUMBER_SCALE[smallScale];
            mMaxY = maxY + NUMBER_SCALE[mPlotScale] / 2;
            mMaxPlotY = maxY + NUMBER_SCALE[mPlotScale];
        }
        // Recompute the lower bound when the minimum rises well above it or comes close to it
        if (isInitializing || (minY > mMinY + NUMBER_SCALE[mPlotScale] || minY < (mMinY + NUMBER_SCALE[mPlotScale] / 20))) {
            isChanged = true;
            // Uses ceil and then subtracts one step; for a minimum of 5 with step 0.1 this gives
            // 4.9, then mMinY of about 4.4 and mMinPlotY of about 3.9.
            minY = (float) (Math.ceil(minY / NUMBER_SCALE[smallScale]) - 1) * NUMBER_SCALE[smallScale];
            mMinY = minY - NUMBER_SCALE[mPlotScale] / 2;
            mMinPlotY = minY - NUMBER_SCALE[mPlotScale];
        }
        // True when either bound was recalculated; pushYData returns this to its caller.
        return isChanged;
    }
}
