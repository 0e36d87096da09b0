/*
 * Holds app-wide constants: the content provider authority, the firmware list location and file
 * name, SQLite date formats with a fixed locale, a clock format, and the preference keys that
 * SettingActivity looks up.
 */
package com.sylavo.app.appaconnect;

import java.util.Locale;

public class SystemReference {

    public static String getProviderAuthority(){
        return "com.kps.app.kpslink.provider";
    }

    public static final String FIRMWARE_LIST_URL = "https://drive.google.com/open?id=1JxDGoaTm4Lxup3AMz3GmS6fGkq0Sq8JL";
    public static final String FIRMWARE_LIST_NAME = "firmware.xml";

    public static final String SQLITE_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
    public static final String SQLITE_FILENAME_DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    /**
     * A fixed locale keeps day and month names in formatted and parsed dates the same whatever the
     * device language.
     */
    public static final Locale SQLITE_DATE_LOCALE = Locale.US;

    public static final String TIME_FORMAT = "HH:mm:ss";


    /**
     * These keys must match the keys in the settings XML, or findPreference finds nothing for
     * them.
     */
    public static final String PREF_RECONNECTION="reconnection_preference";
    public static final String PREF_RECORD_INTERVAL = "record_interval_listpref";
    public static final String PREF_REFRESH_SPEED = "refresh_speed_listpref";
}
