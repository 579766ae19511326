/*
 * Provides static logging methods, v, d, i, w and e, with Android Log's tag-and-message shape,
 * plus getters that join a per-level list of entries into one text. Each level method has an empty
 * body, so a call, such as those from GPSTracker, has no effect. The private constructor keeps the
 * class purely static.
 */
package com.brivovio.qandroidapp;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public class QLog {

    private static final boolean SAVE_LOGS = false;
    private static final boolean saveLogs = true;

    private static final boolean LOG_V = false;
    private static final boolean LOG_D = false;
    private static final boolean LOG_I = false;
    private static final boolean LOG_W = false;
    private static final boolean LOG_E = false;
    private static final boolean LOG_ANNY = false;

    private static final boolean logV = false;
    private static final boolean logD = true;
    private static final boolean logI = true;
    private static final boolean logW = true;
    private static final boolean logE = true;
    /**
     * There is one static list per level, read by the matching getter; with an empty list, a
     * getter returns only its header, such as "Verbose logs: ".
     */
    private static final List<String> log_v = new ArrayList<String>();
    private static final List<String> log_d = new ArrayList<String>();
    private static final List<String> log_i = new ArrayList<String>();
    private static final List<String> log_w = new ArrayList<String>();
    private static final List<String> log_e = new ArrayList<String>();

    private QLog() {
    }

    public static void v(String tag, String string) {
    }

    public static void d(String tag, String string) {
    }

    public static void i(String tag, String string) {
    }

    public static void w(String tag, String string) {
    }

    public static void e(String tag, String string) {
    }

    /**
     * Adds each entry on its own line after the header by repeated concatenation; for example,
     * entries "a" and "b" give "Verbose logs: \na\nb". The other four getters work the same way
     * with their own header.
     */
    public static String get_v_log() {
        String string = "Verbose logs: ";
        for (String _string : log_v) {
            string += "\n" + _string;
        }
        return string;
    }

    public static String get_d_log() {
        String string = "Debug logs: ";
        for (String _string : log_d) {
            string += "\n" + _string;
        }
        return string;
    }

    public static String get_i_log() {
        String string = "Information logs: ";
        for (String _string : log_i) {
            string += "\n" + _string;
        }
        return string;
    }

    public static String get_w_log() {
        String string = "Warning logs: ";
        for (String _string : log_w) {
            string += "\n" + _string;
        }
        return string;
    }

    public static String get_e_log() {
        String string = "Error logs: ";
        for (String _string : log_e) {
            string += "\n" + _string;
        }
        return string;
    }

    /**
     * Formats the current time in the device's time zone as hour (0-23, space-padded), minutes and
     * seconds, for example " 9:05:07".
     */
    private static String time() {
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        return today.format("%k:%M:%S");
    }
}
