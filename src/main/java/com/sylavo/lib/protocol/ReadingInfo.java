/*
 * Holds one meter reading as a raw integer, plus indexes into the type, function, unit and scale
 * tables, and turns it into text or a float when asked. The raw integer also acts as a marker.
 * Integer.MAX_VALUE and MIN_VALUE mean overload, and values at or above
 * MINIMUM_INDEX_APPACMD_READING_WORD pick a word from APPACMD_READING_WORD_RESOURCE instead of a
 * number. The three resource arrays are static and are not filled in here, so they must be
 * assigned before any setter or string getter that indexes them runs. Instances travel between
 * Android components through Parcel.
 */
package com.sylavo.lib.protocol;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ReadingInfo implements Parcelable {

    public static final int TYPE_MEASURING_DATA = 0;
    public static final int TYPE_FREQUENCY = 1;
    public static final int TYPE_CYCLE = 2;
    public static final int TYPE_DUTY = 3;
    public static final int TYPE_INDEX_STAMP_MEMORY = 4;
    public static final int TYPE_UNUSED_1 = 5;
    public static final int TYPE_SAVED_VALUE_MEMORY = 6;
    public static final int TYPE_UNUSED_2 = 7;
    public static final int TYPE_SAVED_VALUE_DATALOG = 8;
    public static final int TYPE_RATE_DATALOG = 9;
    public static final int TYPE_RELATIVE_RESULT_DELTA = 10;
    public static final int TYPE_RELATIVE_RESULT_PERCENTAGE = 11;
    public static final int TYPE_RELATIVE_VALUE = 12;
    public static final int TYPE_MAXIMUM_VALUE = 13;
    public static final int TYPE_MINIMUM_VALUE = 14;
    public static final int TYPE_AVERAGE_VALUE = 15;
    public static final int TYPE_PEAK_MAX_VALUE = 16;
    public static final int TYPE_PEAK_MIN_VALUE = 17;
    public static final int TYPE_DBM = 18;
    public static final int TYPE_DB = 19;
    public static final int TYPE_HOLD_VALUE_AUTOHOLD = 20;
    public static final int TYPE_SETUP = 21;
    public static final int TYPE_INDEX_STAMP_DATALOG = 22;
    public static final int TYPE_MAXIMUM_VALUE_DATALOG = 23;
    public static final int TYPE_MINIMUM_VALUE_DATALOG = 24;
    public static final int TYPE_UNUSED_3 = 25;
    public static final int TYPE_HOLD_VALUE = 26;
    public static final int TYPE_OUTPUT_CURRENT = 27;
    public static final int TYPE_PERCENTAGE_OUTPUT_CURRENT_0_20_mA = 28;
    public static final int TYPE_PERCENTAGE_OUTPUT_CURRENT_4_20_mA = 29;
    public static final int TYPE_INVALID_VALUE_CAL_OFFSET = 30;
    public static final int TYPE_PI = 31;
    public static final int TYPE_DAR_30_SECONDS = 32;
    public static final int TYPE_DAR_15_SECONDS = 33;

    /**
     * Display names indexed by the TYPE_ constants above. setReadingType bounds its index by this
     * array's length, so the order here must match those constants.
     */
    public static final String[] APPACMD_READING_TYPE = {
            "Measuring data",
            "Frequency",
            "Cycle",
            "Duty",
            "Index stamp of Memory func.",
            "Unused",
            "Saved value of Memory func.",
            "Unused",
            "Saved value of Data Logging",
            "Recording rate of Data Logging",
            "Relative result (\u0394)",
            "Relative result (%)",
            "Relative value",
            "Maximum value",
            "Minimum Value",
            "Average Value",
            "Maximum Value of Peak Hold",
            "Minimum Value of Peak Hold",
            "dBm",
            "dB",
            "Value that is hold by Auto Hold",
            "Setup",
            "Index stamp of Data Logging",
            "Maximum Value of Data Logging",
            "Minimum Value of Data Loggging",
            "Unused",
            "Value that is hold",
            "Output Current",
            "Percentage of Output Current (0-20mA)",
            "Percentage of Output Current (4-20mA)",
            "Invalid Reading (Calibrating offset)",
            "Polarization Index (PI)",
            "Dielectric Absorption Ratio (DAR) (30 seconds)",
            "Dielectric Absorption Ratio (DAR) (15 seconds)"
    };

    /**
     * Raw readings at or above this value are not measurements but offsets into
     * APPACMD_READING_WORD_RESOURCE; for example, this value plus 2 selects entry 2.
     */
    public static final int MINIMUM_INDEX_APPACMD_READING_WORD = 7340031;

    /**
     * Android string resource ids indexed by word offset; an entry of 0 makes getReadingString
     * return an empty string.
     */
    public static int[] APPACMD_READING_WORD_RESOURCE;

    public static int[] APPACMD_FUNCTION_RESOURCE;

    public static int[] APPACMD_UNIT_RESOURCE;

    /**
     * Divisors indexed by mScaleIndex, which is also the number of decimal places printed; for
     * example, scale index 2 turns raw 1234 into 12.34.
     */
    public static final int[] APPACMD_SCALE = {1, 10, 100, 1000, 10000, 100000};

    private int mFunctionIndex = 0;
    private int mReading = 0;
    private int mUnitIndex = 0;
    private int mScaleIndex = 0;
    private int mReadingType = 0;
    private boolean mReadingIsHold = false;
    private boolean mReadingIsRelative = false;

    public static final Creator<ReadingInfo> CREATOR = new Creator<ReadingInfo>() {
        @Override
        public ReadingInfo createFromParcel(Parcel in) {
            return new ReadingInfo(in);
        }

        @Override
        public ReadingInfo[] newArray(int size) {
            return new ReadingInfo[size];
        }
    };

    public  ReadingInfo() {
        super();
    }

    /**
     * Fields must be read in the same order writeToParcel writes them. The two flags are read only
     * on Q and later, where Parcel.readBoolean exists; on older versions they keep their default
     * of false.
     */
    public ReadingInfo(Parcel in) {
        mFunctionIndex = in.readInt();
        mReading = in.readInt();
        mUnitIndex = in.readInt();
        mScaleIndex = in.readInt();
        mReadingType = in.readInt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mReadingIsHold = in.readBoolean();
            mReadingIsRelative = in.readBoolean();
        }
    }

    public ReadingInfo(int functionIndex, int reading, int unitIndex, int scaleIndex, int readingType) {
        this.mFunctionIndex = functionIndex;
        this.mReading = reading;
        this.mUnitIndex = unitIndex;
        this.mScaleIndex = scaleIndex;
        this.mReadingType = readingType;
        this.mReadingIsHold = false;
        this.mReadingIsRelative = false;
    }

    /**
     * Copies the value, the indexes and the type, but sets the hold and relative flags to false
     * instead of copying them.
     */
    public ReadingInfo(ReadingInfo reading) {
        this.mFunctionIndex = reading.mFunctionIndex;
        this.mReading = reading.mReading;
        this.mUnitIndex = reading.mUnitIndex;
        this.mScaleIndex = reading.mScaleIndex;
        this.mReadingType = reading.mReadingType;
        this.mReadingIsHold = false;
        this.mReadingIsRelative = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFunctionIndex);
        dest.writeInt(mReading);
        dest.writeInt(mUnitIndex);
        dest.writeInt(mScaleIndex);
        dest.writeInt(mReadingType);
        // Uses the same SDK check as the Parcel constructor, so writer and reader agree on the
        // layout on a given device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dest.writeBoolean(mReadingIsHold);
            dest.writeBoolean(mReadingIsRelative);
        }
    }

    public int getFunctionIndex() {
        return mFunctionIndex;
    }

    public void setFunctionIndex(int index) {
        // Indexes at or past the function table's length fall back to 0 instead of being rejected;
        // negative indexes are stored as given.
        mFunctionIndex = (index < APPACMD_FUNCTION_RESOURCE.length) ? index : 0;
    }

    public String getFunctionString(Context context) {
        if(context == null) {
            return "";
        }
        // Indexing throws if mFunctionIndex is outside the table or the table has not been
        // assigned.
        int resource = APPACMD_FUNCTION_RESOURCE[mFunctionIndex];
        if(resource == 0) {
            return "";
        }
        return context.getString(resource);
    }

    public boolean isHarmonicsFunc() {
        return mFunctionIndex == 0x39 || mFunctionIndex == 0x3B || mFunctionIndex == 0x3D;
    }

    /**
     * Forces the overload marker but keeps the sign: a negative reading becomes Integer.MIN_VALUE,
     * shown as -OL, and zero or positive becomes Integer.MAX_VALUE, shown as OL.
     */
    public void setReadingOL() {
        if (mReading < 0) {
            mReading = Integer.MIN_VALUE;
        }else {
            mReading = Integer.MAX_VALUE;
        }
    }

    public int getUnitIndex() {
        return mUnitIndex;
    }

    public boolean setUnitIndex(int index) {
        // Rejects indexes at or past the table length and leaves the current unit unchanged;
        // negative indexes are not checked.
        if(index >= APPACMD_UNIT_RESOURCE.length) {
            return false;
        }
        mUnitIndex = index;
        return true;
    }

    public String getUnitString(Context context) {
        if(context == null) {
            return "";
        }
        // Throws if mUnitIndex is outside the table or the table has not been assigned.
        int resource = APPACMD_UNIT_RESOURCE[mUnitIndex];
        if(resource == 0) {
            return "";
        }
        return context.getString(resource);
    }

    public int getScaleIndex() {
        return mScaleIndex;
    }

    public boolean setScale(int index) {
        if(index >= APPACMD_SCALE.length) {
            return false;
        }
        mScaleIndex = index;
        return true;
    }

    public int getReadingType() {
        return mReadingType;
    }

    public boolean setReadingType(int index) {
        // Bounds the index by the name table, so getTypeString can use any accepted index.
        if(index >= APPACMD_READING_TYPE.length) {
            return false;
        }
        mReadingType = index;
        return true;
    }

    public void setReadingIsHold(boolean onOff) {
        mReadingIsHold = onOff;
    }

    public boolean isReadingHold() {
        return mReadingIsHold;
    }

    public void setReadingIsRelative(boolean onOff) {
        mReadingIsRelative = onOff;
    }

    public boolean isReadingRelative() {
        return mReadingIsRelative;
    }

    public String getTypeString() {
        return APPACMD_READING_TYPE[mReadingType];
    }

    public int getReading() {
        return mReading;
    }

    public void setReading(int reading) {
        mReading = reading;
    }

    public void setReading(int reading, int readingType) {
        mReading = reading;
        // for these types the 7340045 error word is mapped to the first reading word
        if((readingType == TYPE_RELATIVE_RESULT_PERCENTAGE || readingType == TYPE_MAXIMUM_VALUE || readingType == TYPE_HOLD_VALUE_AUTOHOLD) && reading == 7340045) {
            mReading = MINIMUM_INDEX_APPACMD_READING_WORD;
        }
    }

    /**
     * A reading counts as a real number only if it is neither overload marker and lies below the
     * word range; for example, 7340030 is available and 7340031 is not.
     */
    public boolean isReadingAvailable() {
        if (mReading == Integer.MAX_VALUE) {
            return false;
        }
        if(mReading == Integer.MIN_VALUE) {
            return false;
        }
        return mReading < MINIMUM_INDEX_APPACMD_READING_WORD;
    }

    public boolean isReadingOL() {
        return (mReading == Integer.MAX_VALUE) || (mReading == Integer.MIN_VALUE);
    }

    /**
     * Matches both the error word and the first reading word, so a value substituted by
     * setReading(int, int) is still reported as an error.
     */
    public boolean isReadingErrMsg() {
        return (mReading == 7340045) || (mReading == MINIMUM_INDEX_APPACMD_READING_WORD);
    }

    /**
     * Returns 0 for setup entries, overloads and word readings, so use isReadingAvailable to tell
     * these from a real zero. Otherwise it divides by the scale; for example, raw -505 at scale
     * index 1 gives -50.5.
     */
    public float getFloatReading() {
        if(mReadingType == ReadingInfo.TYPE_SETUP) {
            return 0.0f;
        }
        if(mReading == Integer.MAX_VALUE) {
            return 0.0f;
        }
        if(mReading == Integer.MIN_VALUE) {
            return 0.0f;
        }
        if(mReading >= MINIMUM_INDEX_APPACMD_READING_WORD) {
            return 0.0f;
        }
        return mReading / (float)APPACMD_SCALE[mScaleIndex];
    }

    public String getReadingString(Context context) {
        if(mReadingType == ReadingInfo.TYPE_SETUP) {
            return "";
        }
        if(mReading == Integer.MAX_VALUE) {
            return "OL";
        }
        if(mReading == Integer.MIN_VALUE) {
            return "-OL";
        }
        if(mReading >= MINIMUM_INDEX_APPACMD_READING_WORD) {
            // The offset from the first word value picks the resource. Offsets past the table give
            // an empty string.
            int index = mReading - MINIMUM_INDEX_APPACMD_READING_WORD;
            if(index >= APPACMD_READING_WORD_RESOURCE.length) {
                return "";
            }
            if(context == null) {
                return "";
            }
            int resource = APPACMD_READING_WORD_RESOURCE[index];
            if(resource == 0) {
                return "";
            }
            return context.getString(resource);
        }
        // The inner format builds a pattern with as many decimals as the scale index, such as
        // %1.3f for index 3. The outer call then prints raw 12345 / 1000 as 12.345 in the default
        // format locale, so the decimal separator may be a comma.
        return String.format(String.format(Locale.getDefault(), "%%1.%df", mScaleIndex), mReading / (double)APPACMD_SCALE[mScaleIndex]);
    }
}
