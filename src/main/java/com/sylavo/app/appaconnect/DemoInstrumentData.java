/*
 * Fixed sample data for the demo meters: parallel arrays indexed by device, plus one row of
 * readings per device that the demo controller cycles through.
 */
package com.sylavo.app.appaconnect;

public class DemoInstrumentData {

    public static final String DEVICE_ADDRESS[] = {"FF:00:AA:55:00", "FF:00:AA:55:01"};
    public static final String DEVICE_NAME[] = { "KPS DMM4500PV", "KPS  DCM8500PV" };
    public static final int DEVICE_ID[] = { 6, 2 };
    public static final int FUNCTION_INDEX[] = {1, 9};
    public static final int SCALE_INDEX[] = {1, 1};
    public static final int UNIT_INDEX[] = {1, 3};
    public final static int mDemoValue[][] = {
            {2300, 2260, 2255, 2255, 2265, 2280, 2300, 2300, 2304, 2310,2305, 2300, 2299, 2300, 2300 },
            {2000, 2505, 2608, 2608, 2550, 2300, 2000, 2000, 1992, 1985,1991, 2000, 2001, 2000, 2000 },
            };
}
