/*
 * Sends screen views, events, timings and exception reports to Google Analytics through one shared
 * instance, and logs events, timings and unfiltered errors locally. Trackers are created lazily
 * for each TrackerName and cached in a map, so each one is built once per instance. The
 * eventTrackingActive switch suppresses hits while local logging continues. An error description
 * that contains an ignored substring is neither logged nor sent.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QAnalytics {
	private static QAnalytics shared;
	/**
	 * Prefix added to the log line of an event or timing that was not sent because tracking is
	 * off.
	 */
	private static String UNTRACKED_EVENT_STRING = "(*) - ";
	private static String ANALYTICS_ID = "UA-XXXXXXXX-X";
	private final Context context;
	/**
	 * Any error description containing one of these substrings is dropped by shouldSendMessage.
	 */
	private Set<String> ignoredErrorString = newHashSet("api.parse.com");

    private boolean eventTrackingActive = true;

	public QAnalytics(Context context){
		this.context = context;
    }

    private static Set<String> newHashSet(String... strings)
    {
        HashSet<String> set = new HashSet<String>();
        Collections.addAll(set, strings);
        return set;
    }


	/**
	 * Synchronized so that concurrent first calls create only one instance. The first context
	 * passed is kept.
	 */
	public synchronized static QAnalytics sharedInstance(Context context){
		if(shared == null){
			shared = new QAnalytics(context);
		}
		return shared;
	}

	/**
	 * Sends a screen view on the app tracker only while tracking is active, and nothing is logged.
	 */
	public synchronized static void trackScreen(Context context,String screenName) {
        // Set screen name.
        if (QAnalytics.sharedInstance(context).isEventTrackingActive()) {
            Tracker t = QAnalytics.getAppTracker(context);
            t.setScreenName(screenName);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
	}

    private enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER
    }
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public synchronized static Tracker getAppTracker(Context context) {

        return QAnalytics.sharedInstance(context).getTracker(TrackerName.APP_TRACKER,context);
    }
    /**
     * On the first request for a name, builds the app tracker from the property id or the global
     * tracker from the XML resource and caches it. Later calls return the cached tracker.
     */
    private Tracker getTracker(TrackerName trackerName, Context context) {
        if (!mTrackers.containsKey(trackerName)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker t;
            if(trackerName == TrackerName.APP_TRACKER){
                t = analytics.newTracker(QAnalytics.ANALYTICS_ID);
            }else {
                t = analytics.newTracker(R.xml.global_tracker);
            }

            mTrackers.put(trackerName, t);
        }
        return mTrackers.get(trackerName);
    }

	/**
	 * All the overloads end in sendErrorReport(String, boolean), and the ones without a flag
	 * report the error as fatal.
	 */
	public void sendErrorReport(Exception e){
		sendErrorReport(getErrorString(e));
	}

	public void sendErrorReport(String description){
		sendErrorReport(description, true);
	}

	public void sendErrorReport(String description, Exception e) {
		sendErrorReport(description + getErrorString(e), true);
	}
	public void sendErrorReport(String description, Exception e, boolean fatal) {
		sendErrorReport(description + getErrorString(e), fatal);
	}

	/**
	 * The tracker is created even when nothing is sent. An unfiltered description is logged at
	 * error level when fatal and at warning level otherwise, and it is sent as an exception hit
	 * only while tracking is active.
	 */
	public void sendErrorReport(String description, boolean fatal) {
		Tracker t = getTracker(TrackerName.APP_TRACKER, context);

        boolean send = shouldSendMessage(description);

        if(send){
            if(fatal){
                QLog.e("Marketly_ERROR","Exeption report: " + description);
            }else {
                QLog.w("Marketly_ERROR","Exeption report: " + description);
            }
        }

        if(isEventTrackingActive() && send) {
            // Build and send exception.
            HitBuilders.ExceptionBuilder exception = new HitBuilders.ExceptionBuilder();
            exception.setDescription(description);
            exception.setFatal(fatal);
            Map<String, String> event = exception.build();
            t.send(event);
        }
	}

    /**
     * Returns false on the first ignored substring found in the text. For example, a description
     * containing the listed host string returns false.
     */
    private boolean shouldSendMessage(String text) {

        for (String ignoreString : ignoredErrorString)
        {
            if (text.contains(ignoreString))
            {
                return false;
            }
        }

        return true;
    }

	/**
	 * Joins the type, cause, message and full stack trace into one text, with a blank line after
	 * each section.
	 */
	private String getErrorString(Exception e) {
		String newLine = "\n\n";
		String errorString = "Exeption caugh:" + newLine;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String stackTraceString = sw.toString();
		errorString = errorString + "Type: " + e.getClass() + newLine;
		errorString = errorString + "Cause: " + e.getCause() + newLine;
		errorString = errorString + "Message: " + e.getMessage() + newLine;
		errorString = errorString + "Stacktrace: " + stackTraceString + newLine;
		return errorString;
	}

	/**
	 * Logged as an event with category "register" and action "invalidField".
	 */
	public void reportInvalidField(String label){
		reportEvent("register", "invalidField", label);
	}

	/**
	 * Always logs locally. For category "register", action "invalidField" and label "email" with
	 * tracking active, the log line is "Event - Category: register - Action: invalidField - Label:
	 * email".
	 */
	public void reportEvent(String category, String action,String label) {
		String eventLog = "";

        if (isEventTrackingActive()) {
            // Build and send an Event.
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(category);
            eventBuilder.setAction(action);
            eventBuilder.setLabel(label);

            Map<String, String> event = eventBuilder.build();

            getAppTracker(context).send(event);

        } else {
            eventLog += UNTRACKED_EVENT_STRING;
        }

		eventLog += "Event";

		eventLog += " - Category: " + category;
		eventLog += " - Action: " + action;
		eventLog += " - Label: " + label;

        QLog.i("Marketly_Events",eventLog);
	}

	/**
	 * Same pattern as reportEvent, but it builds a timing hit and adds value and variable to the
	 * log line.
	 */
	public void reportTiming(String category, long value, String variable, String label) {
		String eventLog = "";

        if (isEventTrackingActive()) {

            HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder();

            timingBuilder.setCategory(category);
            timingBuilder.setValue(value);
            timingBuilder.setVariable(variable);
            timingBuilder.setLabel(label);

            Map<String, String> event = timingBuilder.build();

            getAppTracker(context).send(event);

        } else {
            eventLog += UNTRACKED_EVENT_STRING;
        }

		eventLog += "Timing";

		eventLog += " - Category: " + category;
		eventLog += " - Value: " + value;
		eventLog += " - Variable: " + variable;
        eventLog += " - Label: " + label;

        QLog.i("Marketly_Events",eventLog);
    }

    public boolean isEventTrackingActive() {
        return eventTrackingActive;
    }

    public void setEventTrackingActive(boolean eventTrackingActive) {
        this.eventTrackingActive = eventTrackingActive;
    }
}
