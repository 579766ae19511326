package com.brivovio.qandroidapp;

import android.app.Activity;

import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Timer class
 * QLog with given TAG (default is QTimer)
 * <code>
 * QTimer timer = new QTimer("Network calling");
 * timer.startTiming();
 * ...
 * string = makeCallAndLogIt();
 * timer.splitTimer(string);
 * ...
 * timer.splitTimer("In 1");
 * ...
 * timer.splitTimer(">>>");
 * ...
 * timer.stopWithAlert(this);
 * </code>
 */
public class QTimer {

    /**
     * One tag is shared by every timer, so output from different timers is told apart only by
     * timerName.
     */
    private static String logKey = "QTimer";
    private long startTime;
    private long lastSubTime;
    private String timerName;
    private boolean active;
    /**
     * 0 disables the threshold, so stop always logs at info level.
     */
    private int maxMS = 0;
    /**
     * Entries accumulate until stop or stopWithAlert prints and then clears them.
     */
    private List<String> logString = new ArrayList<>();

    /**
     * Constructor with given name for timer
     *
     * @param name name shown in the timer log
     */
    public QTimer(String name) {
        this.timerName = name;
    }

    /**
     * Starts the timer, stopping it first if it is already running
     */
    public QTimer startTiming() {
        // Restarting flushes the running log first, so splits from the previous run are not mixed
        // into the new one.
        if (active) {
            stop();
        }
        logString.add("Started!");
        startTime = System.currentTimeMillis();
        lastSubTime = startTime;
        active = true;
        return this;
    }

    /**
     * Set max milliseconds for logging on Error not i
     *
     * @param milliseconds limit above which the result is logged as error, 0 for none
     * @return this timer
     */
    public QTimer setMaxMilliseconds(int milliseconds) {
        maxMS = milliseconds;
        return this;
    }


    /**
     * Split time check and eventTitle to log
     * split eventTitle log will prefixed to each log
     *
     * @param splitName log prefix
     */
    public void splitTimer(String splitName) {
        // Ignored before startTiming; nothing is recorded.
        if (active) {
            long currentTime = System.currentTimeMillis();
            // Measures from the previous split or from the start, not the total. For example, a
            // start at 1000 and a split at 1250 log 250ms, then a split at 1400 logs 150ms.
            String string = "[" + splitName + "] " + (currentTime - lastSubTime) + "ms";
            QLog.i(logKey, string);
            logString.add(string);
            lastSubTime = currentTime;
        }
    }

    /**
     * Stop timer and show evens log on logCat
     */
    public void stop() {
        long currentTime = System.currentTimeMillis();
        if (active) {
            logString.add("Done after " + (currentTime - startTime) + "ms");
            active = false;
        } else {
            logString.add("not started");
        }
        String endString = "---<[ " + timerName + " ]>---";
        for (String string : logString) {
            endString += "\n" + string;
        }
        endString += "\n----------------";
        // Compares the total since start against maxMS. With maxMS 500, a run of 620 ms is logged
        // as an error.
        if(maxMS != 0 && currentTime - startTime > maxMS){
            QLog.e(logKey, endString);
        }else{
            QLog.i(logKey, endString);
        }
        // timerName and maxMS survive, so the timer can be started again.
        logString.clear();
    }

    /**
     * Stop timer and show the events log in an alert
     *
     * @param activity activity to show alert view
     */
    public void stopWithAlert(Activity activity) {
        long currentTime = System.currentTimeMillis();
        if (active) {
            logString.add("Done after " + (currentTime - startTime) + "ms");
            active = false;
        } else {
            logString.add("not started");
        }
        // No name banner here, because timerName becomes the alert title.
        String endString = "";
        for (String string : logString) {
            endString += "\n" + string;
        }
        endString += "\n----------------";
        Utils.showAlertView(activity, timerName, endString);
        logString.clear();
    }
}
