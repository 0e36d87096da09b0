/*
 * Static sample data for three demo recordings, kept as parallel arrays of equal length:
 * recordType, timeOffset, readings and demoInstrumentName each have three entries, so one index
 * selects matching values from all four. The first and third recordings hold the same fourteen
 * readings, and the second holds twelve.
 */
package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

public class DemoRecordingData {
    /**
     * One entry per demo recording, in the same order as readings and demoInstrumentName.
     */
    public static final int[] recordType = new int[]{1, 2, 0};
    /**
     * One entry per demo recording, read at the same index as recordType and readings.
     */
    public static final int[] timeOffset = new int[]{1, 0, 5};
    /**
     * Each inner array is one recording's ordered sequence of readings. Within a recording, all
     * readings share every constructor argument except the second, which varies by a few units
     * from one reading to the next.
     */
    public static final ReadingInfo[][] readings = new ReadingInfo[][]{
            new ReadingInfo[]{
                    new ReadingInfo(9, 1200, 3, 2, 0),
                    new ReadingInfo(9, 1201, 3, 2, 0),
                    new ReadingInfo(9, 1204, 3, 2, 0),
                    new ReadingInfo(9, 1205, 3, 2, 0),
                    new ReadingInfo(9, 1205, 3, 2, 0),
                    new ReadingInfo(9, 1204, 3, 2, 0),
                    new ReadingInfo(9, 1204, 3, 2, 0),
                    new ReadingInfo(9, 1204, 3, 2, 0),
                    new ReadingInfo(9, 1203, 3, 2, 0),
                    new ReadingInfo(9, 1203, 3, 2, 0),
                    new ReadingInfo(9, 1200, 3, 2, 0),
                    new ReadingInfo(9, 1198, 3, 2, 0),
                    new ReadingInfo(9, 1195, 3, 2, 0),
                    new ReadingInfo(9, 1199, 3, 2, 0)
            },
            new ReadingInfo[]{
                    new ReadingInfo(1, 2300, 1, 1, 0),
                    new ReadingInfo(1, 2301, 1, 1, 0),
                    new ReadingInfo(1, 2300, 1, 1, 0),
                    new ReadingInfo(1, 2300, 1, 1, 0),
                    new ReadingInfo(1, 2305, 1, 1, 0),
                    new ReadingInfo(1, 2305, 1, 1, 0),
                    new ReadingInfo(1, 2306, 1, 1, 0),
                    new ReadingInfo(1, 2305, 1, 1, 0),
                    new ReadingInfo(1, 2303, 1, 1, 0),
                    new ReadingInfo(1, 2301, 1, 1, 0),
                    new ReadingInfo(1, 2301, 1, 1, 0),
                    new ReadingInfo(1, 2301, 1, 1, 0)
            },
            new ReadingInfo[]{
                    new ReadingInfo(9, 1200, 3, 2, 0),
                    new ReadingInfo(9, 1201, 3, 2, 0),
                    new ReadingInfo(9, 1204, 3, 2, 0),
                    new ReadingInfo(9, 1205, 3, 2, 0),
                    new ReadingInfo(9, 1205, 3, 2, 0),
                    new ReadingInfo(9, 1204, 3, 2, 0),
                    new ReadingInfo(9, 1204, 3, 2, 0),
                    new ReadingInfo(9, 1204, 3, 2, 0),
                    new ReadingInfo(9, 1203, 3, 2, 0),
                    new ReadingInfo(9, 1203, 3, 2, 0),
                    new ReadingInfo(9, 1200, 3, 2, 0),
                    new ReadingInfo(9, 1198, 3, 2, 0),
                    new ReadingInfo(9, 1195, 3, 2, 0),
                    new ReadingInfo(9, 1199, 3, 2, 0)
            }
    };
    /**
     * Unlike the other three fields this one is not final, so the array reference itself can be
     * replaced at run time.
     */
    public static String[] demoInstrumentName = new String[]{"KPS DMM9000BT", "KPS DCM8500PV", "KPS  DCM8500PV"};
}
