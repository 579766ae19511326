/*
 * Holds static helpers for the app's screens: locale lookup, thread checks and stack traces,
 * styled dialogs, alerts and toasts, feature flags and version checks from the remote Parse
 * config, screen measurement, notifications, asset and cache files, fonts, action-bar "done"
 * buttons and map offsets. Screen dimensions are measured once per process and kept in a lazily
 * created singleton, where 0 means "not yet measured", so later calls reuse them. The screen-size
 * checks build on getScreenHeight. The dialog helpers use the typeface stored by setIranTypeFace,
 * which stays null until that method runs.
 */
package com.brivovio.qandroidapp.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.HomeView;
import com.brivovio.qandroidapp.blocks.BooleanBlock;
import com.brivovio.qandroidapp.managers.AssyncTaskQueueManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {


	/**
	 * Pixel thresholds on the usable height from getScreenHeight, which the isScreenSize* checks
	 * use to pick a size class; for example, a usable height of 1000 is at least 900 and below
	 * 1200, so it counts as large.
	 */
	public final static int sizeXLargeLimit = 1200;
	public final static int sizeLargeLimit = 900;
	public final static int sizeNormalLimit = 640;

	/**
	 * Set only by setIranTypeFace and read by getIranTypeFace; it is null until the setter runs.
	 */
	private static Typeface iranTypeFace;
	/**
	 * Cached measurements live on the singleton; a value of 0 means "not measured yet" and
	 * triggers a new measurement on the next call.
	 */
	private int screenWidth;
	private int screenHeight;

	private int statusBarHeight;
	private int actionBarHeight;

	private static Utils sharedInstance;
	private Utils() {
	}

	/**
	 * Creates the instance on first use and returns the same one afterwards; only the
	 * screen-measurement helpers reach it.
	 */
	private static Utils localData(){
		if (sharedInstance == null){
			sharedInstance = new Utils();
		}
		return sharedInstance;
	}

    /*
    ** -------- Locale Functions --------
     */

    public static Locale getCurrentLocale(Context context) {
    	// Reads the locale from the given context's resource configuration, so it can differ from
    	// Locale.getDefault, which getCurrentLanguageName uses.
    	android.content.res.Configuration config = context.getResources().getConfiguration();
    	return config.locale;
    }

    public static String getCurrentLanguage(Context context) {
        return getCurrentLocale(context).getLanguage();
    }

	public static String getCurrentLanguageName() {
		// Maps the default locale's language code to a display name for the six listed languages;
		// any other code is returned as it is, so "it" stays "it".
		String lang = Locale.getDefault().getLanguage();
		if (lang.equalsIgnoreCase(BaseEnums.Language.persian.languageCode)) {
			lang = BaseEnums.Language.persian.languageName;
		} else if (lang.equalsIgnoreCase(BaseEnums.Language.english.languageCode)) {
			lang = BaseEnums.Language.english.languageName;
		} else if (lang.equalsIgnoreCase(BaseEnums.Language.swedish.languageCode)) {
			lang = BaseEnums.Language.swedish.languageName;
		} else if (lang.equalsIgnoreCase(BaseEnums.Language.french.languageCode)) {
			lang = BaseEnums.Language.french.languageName;
		} else if (lang.equalsIgnoreCase(BaseEnums.Language.german.languageCode)) {
			lang = BaseEnums.Language.german.languageName;
		} else if (lang.equalsIgnoreCase(BaseEnums.Language.spanish.languageCode)) {
			lang = BaseEnums.Language.spanish.languageName;
		}
		return lang;
	}

    /*
    ** -------- Threads --------
    */

    
    public static boolean isMainThread() {
    	return isMainThread(false);
    }
    
	public static boolean isMainThread(boolean printTrace) {
	    // Compares the main looper's thread with the current thread, so the result is true only on
	    // the UI thread.
	    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
	    	if (printTrace) {
	    		String string = "Running on main thread";
				string += "\n" + Utils.getStackTraceString();
				QLog.w("Qalixa", string);
	    	}
	        return true;
	    }
	    return false;
	}

	public static String getStackTraceString(){
		return getStackTraceString(100);
	}

	/**
	 * Skips the first three frames so the trace begins near the caller rather than inside the
	 * stack-capture calls; each later frame becomes one tab-indented "at Class.method(File:line)"
	 * line.
	 */
	public static String getStackTraceString(int maxLines){
		StringBuilder string = new StringBuilder();
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int start = 3;
		for (int i = start; i < stackTrace.length; i++){
			StackTraceElement st = stackTrace[i];
			String stackTraceElement = "at " + st.getClassName() + "." + st.getMethodName() + "(" + st.getFileName() + ":" + st.getLineNumber() + ")";
			string.append("\n\t").append(stackTraceElement);
			// Stops once maxLines lines have been written: with maxLines 100, the loop breaks when
			// i - start reaches 99, after the 100th line.
			if (i-start >= (maxLines-1)){
				break;
			}
		}
		return string.toString();
	}

    /*
    ** -------- Dialogs --------
     */

	public static void showSelectionDialog(Activity activity, String title, List<String> values, DialogInterface.OnClickListener listener){
		// Copies the list into an array for the array overload and passes a null message, so no
		// message is shown.
		String[] array = new String[values.size()];
		for (int i = 0; i < values.size(); i++){
			array[i] = values.get(i);
		}
		Utils.showSelectionDialog(activity, title, null, array, listener);
	}

	public static void showSelectionDialog(Activity activity, String title, String message, List<String> values, DialogInterface.OnClickListener listener){
		String[] array = new String[values.size()];
		for (int i = 0; i < values.size(); i++){
			array[i] = values.get(i);
		}
		Utils.showSelectionDialog(activity, title, message, array, listener);
	}

	public static void showSelectionDialog(Activity activity, String title, String message, String[] values, DialogInterface.OnClickListener listener){

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Read once so the title, every list row and the post-show title all use the same face; it
		// may be null if setIranTypeFace has not run.
		final Typeface typeface = getIranTypeFace();

		// Whitespace-only titles count as empty here, so no custom title view is set for them.
		if (!Utils.isNullOrEmpty(title)){
			View titleView = activity.getLayoutInflater().inflate(R.layout.alert_list_item_title, null, false);
			TextView titleTextView = (TextView) titleView.findViewById(android.R.id.title);
			titleTextView.setTypeface(typeface);
			titleTextView.setText(title);
			builder.setCustomTitle(titleView);
		}


		if (message != null && !message.isEmpty()){
			builder.setMessage(message);
		}

		// Each row is inflated by ArrayAdapter and then restyled, because the layout alone does
		// not carry the stored typeface.
		ListAdapter adapter = new ArrayAdapter<CharSequence>(activity, R.layout.alert_list_item, R.id.alert_list_item, values){

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(R.id.alert_list_item);
				textView.setTypeface(typeface);
				return view;
			}
		};
		// The listener gets the clicked index in values, and the dialog closes after the click.
		builder.setAdapter(adapter, listener);
		AlertDialog dialog = builder.show();
		// Reapplies the typeface after show because the dialog title view only exists once shown;
		// a dialog without a title has no such view.
		TextView titleTextView = (TextView) dialog.findViewById(android.R.id.title);
		if (titleTextView != null)
			titleTextView.setTypeface(typeface);
	}

    /*
    ** -------- Remote Controled Features --------
     */

	private static boolean getBoolFromKey(String key){
		// Uses the cached config first; only when the cached value is false does it fetch the
		// config again in the calling thread, so a flag that is false or missing costs a fetch on
		// every call. A failed fetch leaves the result false.
		ParseConfig conf = ParseConfig.getCurrentConfig();
		boolean value = false;
		if (conf.getBoolean(key)){
			value = conf.getBoolean(key);
		} else {
			try {
				value = ParseConfig.get().getBoolean(key);
			} catch (ParseException e) {}
		}
		return value;
	}

    public static boolean shouldSearchWithoutLocation() {
        return getBoolFromKey("start_search_no_location");
    }

	public static boolean shouldAutoApproveRealestate(){
		return getBoolFromKey("autoapprove_realestate");
	}

	public static void isLatestVersion(final Context context, final BooleanBlock block){
		// Fetches the remote config in the background; on error the block is never called and only
		// an error report is sent.
		ParseConfig.getInBackground(new ConfigCallback() {
			@Override
			public void done(ParseConfig config, ParseException e) {
				if (e != null) {
					QAnalytics.sharedInstance(context).sendErrorReport(e);
				} else {
					try {
						String parse_android_version = config.getString("version_android");
						String installed_android_version = getCurrentAppVersion(context);
						// If the installed version name cannot be read, the block reports false,
						// meaning "not latest".
						if (installed_android_version != null){
							// checkVersionNumbers throws on a non-numeric segment; the catch below
							// then swallows the exception and the block is not called.
							boolean needsUpdate = checkVersionNumbers(installed_android_version, parse_android_version);
							if (needsUpdate){
								// Stores the newer remote version in the session before reporting
								// false, so other screens can read which version is available.
								QSessionManager.sharedInstance(context).setAvailableVersion(parse_android_version);
								QLog.i("Qalixa", "Update android version ["+installed_android_version+" -> "+parse_android_version+"]");
								block.result(false);
							} else {
								QLog.i("Qalixa", "Latest version installed ["+installed_android_version+"]");
								block.result(true);
							}
						} else {
							block.result(false);
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}

				}
			}
		});
	}

	public static String getCurrentAppVersion(Context context){
		String version = null;
		try {
			// Returns the versionName from the manifest; null if the package lookup fails.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Returns true only when the first differing segment of available is greater than current's.
	 * Segments are compared as integers after removing 'd' and 'b'. Example: "1.2.3" against "1.3"
	 * compares two segments, 1 = 1 then 2 < 3, so true. Extra trailing segments are ignored, so
	 * "1.2" against "1.2.1" gives false.
	 */
	private static boolean checkVersionNumbers(String current, String available){
		boolean result = false;
		String[] currentVersion = current.split("\\.");
		String[] availableVersion = available.split("\\.");
		int size = Math.min(currentVersion.length, availableVersion.length);
		for (int i = 0; i < size; i++){
			String cs = currentVersion[i];
			String as = availableVersion[i];
			cs = cs.replaceAll("[db]", "");
			as = as.replaceAll("[db]", "");
			int ci = Integer.valueOf(cs);
			int ai = Integer.valueOf(as);
			if (ci < ai){
				result = true;
				break;
			} else if (ci > ai){
				break;
			}
		}
		return result;
	}

    /*
    ** -------- ScreenSize --------
     */

	public static int getScreenWidth(final Activity activity){
		// Measured from the first activity passed in and never refreshed, so later rotations still
		// return the first width.
		if (Utils.localData().screenWidth == 0){
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			Utils.localData().screenWidth = width;
		}
		return Utils.localData().screenWidth;
	}

	public static int getScreenHeight(Activity activity){
		// Recomputes whenever any of the three cached parts is 0. If the theme has no action bar
		// size, actionBarHeight stays 0 and the height is measured again on every call.
		if (Utils.localData().screenHeight == 0 || Utils.localData().statusBarHeight == 0 || Utils.localData().actionBarHeight == 0){
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int statusBarHeight = getStatusBarHeight(activity);
			int actionBarHeight = getActionbarBarHeight(activity);
			// Usable height is the display height minus the status bar and the action bar; for
			// example, 1920 - (72 + 168) gives 1680.
			int height = size.y - (statusBarHeight + actionBarHeight);
			Utils.localData().screenHeight = height;
		}
		return Utils.localData().screenHeight;
	}

	public static int getStatusBarHeight(Activity activity) {
		if (localData().statusBarHeight == 0) {
			int statusBarHeight = 0;
			// Looks up the platform's status_bar_height dimension by name; if it is missing the
			// height is 0, and a cached 0 causes a new lookup on the next call.
			int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
			}
			localData().statusBarHeight = statusBarHeight;
			return statusBarHeight;
		} else {
			return localData().statusBarHeight;
		}
	}

	public static int getActionbarBarHeight(Activity activity) {
		if (localData().actionBarHeight == 0) {
			TypedValue tv = new TypedValue();
			// Resolves the theme's actionBarSize attribute and converts it to pixels with the
			// current display metrics; if it cannot be resolved, nothing is cached and the method
			// returns 0.
			if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				localData().actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
			}
		}
		return localData().actionBarHeight;
	}

    /*
    ** -------- App Helpers --------
     */

	public static boolean isGooglePlusInstalled(Context context){
		return isAppInstalled("com.google.android.apps.plus", context);
	}

	public static boolean isFacebookInstalled(Context context){
		return isAppInstalled("com.facebook.katana", context);
	}

	public static boolean isTwitterInstalled(Context context){
		return isAppInstalled("com.twitter.android", context);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, and that exception is
	 * the "not installed" signal.
	 */
	public static boolean isAppInstalled(String packageName, Context context){
		PackageManager pm = context.getPackageManager();
		boolean installed;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

    /*
    ** -------- Alerts --------
     */

    /// Native alert view with unstyled android
	public static void showAlertView(final Activity activity, int t, int m){
		showAlertView(activity, activity.getString(t), activity.getString(m));
	}

	public static void showAlertView(final Activity activity, String t, int m){
		showAlertView(activity, t, activity.getString(m));
	}

	public static void showAlertView(final Activity activity, int t, String m){
		showAlertView(activity, activity.getString(t), m);
	}

	/**
	 * Posts the dialog to the activity's main looper so this can be called from any thread; a
	 * failing show is reported instead of being thrown.
	 */
	public static void showAlertView(final Activity activity, final String title, final String message) {
		if (activity != null) {
			Handler mainHandler = new Handler(activity.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle(title);
					alert.setMessage(message);
					// The ok button has no listener and only dismisses the dialog.
					alert.setPositiveButton(R.string.ok, null);
					try {
						alert.show();
					} catch (Exception e) {
						QAnalytics.sharedInstance(activity.getApplicationContext()).sendErrorReport(e);
					}
				}
			};
			mainHandler.post(myRunnable);
		} else {
			QLog.w("Qalixa", "Null activity in show alert? ");
		}
	}

	public static void showToast(Context context, String message) {
		// A null context is ignored silently, with no toast and no log.
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	public static void showToast(Context context, String title, String message) {
		if (context != null) {
			Toast.makeText(context, title + " - " + message, Toast.LENGTH_LONG).show();
		}
	}

	public static void showToastTop(Context context, String title, String message) {
		if (context != null) {
			Toast toast = Toast.makeText(context, title + " - " + message, Toast.LENGTH_LONG);
			// Moves the toast to the top edge with no offset; the text is the same as in
			// showToast(context, title, message).
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}
	}

	public static String getCalledLineInfo(){
		StringBuilder string = new StringBuilder();
		int brokeDepth = 5;
		int i = 0;
		int skip = 3;
		int skipped = 0;

		// The first four frames are skipped, because skipped must climb past 3 before anything is
		// appended; then at most five frames are written, one per line, followed by a separator.
		for (StackTraceElement st : Thread.currentThread().getStackTrace()){
			if (i >= brokeDepth){
				break;
			}
			if (skipped > skip){
				string.append(st.toString());
				string.append("\n");
				i++;
			} else {
				skipped++;
			}
		}

		string.append("\n----------------");
		return string.toString();
	}

	public static String getLineInfo(){
		// Index 3 is taken as the frame of this method's caller's caller, the same depth
		// getStackTraceString starts from.
		StackTraceElement st = Thread.currentThread().getStackTrace()[3];
		return st.getClassName() + "." + st.getMethodName() + "(" + st.getFileName() + ":" + st.getLineNumber() + ")";
	}

	public static String formatBytes(double size) {
		double _one_byte = 1.0;
		double _one_kilobyte = _one_byte * 1024.0;
		double _one_megabyte = _one_kilobyte * 1024.0;
		double _one_gigabyte = _one_megabyte * 1024.0;

		double B;
		double kB;
		double MB;
		String formatedString;
		// Sizes above one gigabyte are still shown in megabytes. Values are rounded up: 1500 bytes
		// gives 1.46 kB and so "2kB", and exactly 1024 is not above a kilobyte, so it gives
		// "1024B".
		if( size > _one_gigabyte ) {
			MB = size / _one_megabyte;
			formatedString = ((int) Math.ceil(MB) + "MB");
		} else if( size > _one_kilobyte ) {
			kB = size / _one_kilobyte;
			formatedString = ((int) Math.ceil(kB) + "kB");
		} else {
			B = size;
			formatedString = ( (int) Math.ceil( B ) + "B");
		}
		return formatedString;
	}

	public static long megaBytesInBytes(long megabytes) {
		// Example: 5 gives 5 * 1024 * 1024 = 5242880; the math is done in long, so it only
		// overflows for extremely large inputs.
		return megabytes * 1024 * 1024;
	}

	@SuppressWarnings("deprecation")
	public static String getDateAsString(Context c, long unixTimeStamp) {
		// Uses the device's default time zone to split the timestamp, which is in milliseconds,
		// into a day, month and year.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(unixTimeStamp);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so +1 gives months 1 to 12 for CalendarTool.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		CalendarTool ct = new CalendarTool(year, month, day);
		String rString;
		// Persian default locales get the Iranian calendar date; every other locale gets the
		// Gregorian one.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase(BaseEnums.Language.persian.languageCode)){
			rString = ct.getIranianDate();

		} else {
			rString = ct.getGregorianDate();
		}
		return rString;
	}

	@SuppressWarnings("deprecation")
	public static String getTimeAsString(Context c, long createdTime) {
		long ONE_MINUTE_IN_SECONDS = 60;
		long ONE_HOUR_IN_SECONDS = ONE_MINUTE_IN_SECONDS*60;
		long ONE_DAY_IN_SECONDS = ONE_HOUR_IN_SECONDS*24;
		long ONE_WEEK_IN_SECONDS = ONE_DAY_IN_SECONDS*7;

		long currentTime = System.currentTimeMillis();
		// createdTime is in milliseconds, so the age is converted to whole seconds; a time in the
		// future gives a negative age and falls into the seconds branch.
		long secondsOld = (currentTime - createdTime)/1000;
		long dateVal;
		String returnString;

		// Picks the largest unit the age has reached and truncates it; for example, 5400 seconds
		// is at least an hour but less than a day, so 5400 / 3600 gives 1 hour.
		if (secondsOld < ONE_MINUTE_IN_SECONDS) {
			dateVal = secondsOld;
			// The resource text is filled by a literal replace of "%d", not by String.format, so
			// only that placeholder is substituted.
			returnString = c.getString(R.string.date_short_seconds).replace("%d", String.valueOf(dateVal));
		} else if (secondsOld < ONE_HOUR_IN_SECONDS) {
			dateVal = secondsOld / ONE_MINUTE_IN_SECONDS;
			returnString = c.getString(R.string.date_short_minutes).replace("%d", String.valueOf(dateVal));
		} else if (secondsOld < ONE_DAY_IN_SECONDS) {
			dateVal = secondsOld / ONE_HOUR_IN_SECONDS;
			returnString = c.getString(R.string.date_short_hours).replace("%d", String.valueOf(dateVal));
		} else if (secondsOld < ONE_WEEK_IN_SECONDS) {
			dateVal = secondsOld / ONE_DAY_IN_SECONDS;
			returnString = c.getString(R.string.date_short_days).replace("%d", String.valueOf(dateVal));
		} else {
			dateVal = secondsOld / ONE_WEEK_IN_SECONDS;
			returnString = c.getString(R.string.date_short_weeks).replace("%d", String.valueOf(dateVal));
		}
		return returnString;
	}

	public static void sendNotification(Activity activity, String title, String message) {
		Utils.sendNotification(activity, title, message, null);
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public static void sendNotification(Activity activity, String title, String message, Intent resultIntent) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		if (resultIntent != null){
			// Build a back stack leading to the home view
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
			// Adds HomeView's declared parent chain under the target intent, so Back from the
			// notification target goes through those screens.
			stackBuilder.addParentStack(HomeView.class);

			stackBuilder.addNextIntent(resultIntent);

			// Request code 0 with FLAG_UPDATE_CURRENT makes each new notification replace the
			// extras of the previous pending intent.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(resultPendingIntent);
		}
		NotificationManager mNotificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Always uses notification id 0, so each new notification replaces the one shown before.
		mNotificationManager.notify(0, notificationBuilder.build());
	}

    /*
    ** -------- Layouting Helpers --------
    */

	public static boolean isScreenSizeXLarge(Activity activity) {
		// The four checks split usable height into disjoint ranges: below 640, 640 to 899, 900 to
		// 1199, and 1200 or more.
		return getScreenHeight(activity) >= sizeXLargeLimit;
	}

	public static boolean isScreenSizeLarge(Activity activity) {
		int screenHeight = getScreenHeight(activity);
		return screenHeight >= sizeLargeLimit && screenHeight < sizeXLargeLimit;
	}

	public static boolean isScreenSizeNormal(Activity activity) {
		int screenHeight = getScreenHeight(activity);
		return screenHeight >= sizeNormalLimit && screenHeight < sizeLargeLimit;
	}

	public static boolean isScreenSizeSmall(Activity activity) {
		return getScreenHeight(activity) < sizeNormalLimit;
	}

    /*
    ** -------- FileHandling --------
     */

	public static boolean doesFileExists(Context c, String assetName){
		return doesFileExists(c, assetName, "");
	}

	/**
	 * Walks the assets tree depth-first from path, with "" meaning the root.
	 */
	public static boolean doesFileExists(Context c, String assetName, String path){
		try {
			String[] assets = c.getAssets().list(path);
			for (String asset: assets){
				boolean found = false;
				// Names with a dot are treated as files and only logged; names without one are
				// treated as folders and searched recursively.
				if (asset.contains(".")){
					QLog.d("Qalixa", path + "/" + asset);
				} else {
					String newPath = path;
					if (path.isEmpty()){
						newPath = asset;
					} else {
						newPath += "/" + asset;
					}
					found = doesFileExists(c, assetName, newPath);
				}
				if (found){
					return true;
				}
			}
			// Reached when no subfolder contained the asset; matches only an exact name directly
			// inside the current path.
			return Arrays.asList(assets).contains(assetName);
		} catch (IOException e) {
			QAnalytics.sharedInstance(c).sendErrorReport(e);
			return false;
		}
	}

	public static int  sizeOf(Object object) throws IOException {

		// Returns -1 for null; otherwise the result is the length of the Java-serialized form, so
		// a non-Serializable object throws instead.
		if (object == null)
			return -1;

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

		objectOutputStream.writeObject(object);
		objectOutputStream.flush();
		objectOutputStream.close();

		return byteArrayOutputStream.toByteArray().length;
	}

	public static String getCachePath(Context context){
		String cachePath = null;
		final boolean externalStorageIsMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		final boolean externalStorageIsRemovable = Environment.isExternalStorageRemovable();
		File externalStorageDir = externalStorageIsMounted ? context.getExternalCacheDir() : null;
		File internalStorageDir = context.getCacheDir();
		// External cache is used when it exists or storage is not removable; when it is missing the
		// internal cache is used.
		final boolean shouldUseExternalStorage = ((externalStorageDir != null) || !externalStorageIsRemovable);
		// The external cache directory is used whenever it exists; otherwise the internal cache.
		// The result is null only if both are unavailable.
		File dir = shouldUseExternalStorage && externalStorageDir != null ? externalStorageDir : internalStorageDir;
		if (dir != null){
			cachePath = dir.getPath();
		}
		return cachePath;
	}

	public static long getSizeOfFile(File file){
		long size = 0;
		// listFiles is null for a plain file, so a file passed directly counts as 0. A directory
		// whose own reported length is 0 also gives 0 here.
		File[] files = file.listFiles();
		if (files != null && file.length() > 0){
			for (File f : files){
				if (f.isDirectory()){
					size += getSizeOfFile(f);
				} else {
					size += f.length();
				}
			}
		}
		return size;
	}

	/**
	 * Deletes depth-first, children before the directory itself. A null or missing path counts as
	 * deleted, and the first child that fails to delete stops the work and returns false.
	 */
	public static boolean deleteDir(File dir) {
		boolean deleted = false;
		if (dir != null && dir.exists()) {
			QLog.i("Qalixa", "Removing: "+dir.getAbsolutePath());
			if (dir.isDirectory()){
				String[] children = dir.list();
				for (String child : children){
					boolean success = deleteDir(new File(dir, child));
					if (!success){
						return deleted;
					}
				}
				deleted = dir.delete();
			} else  {
				if (dir.delete()) {
					deleted = true;
				} else {
					QLog.i("Qalixa", "Unable to remove: "+dir.getAbsolutePath());
				}
			}
		} else {
			deleted = true;
		}
		return deleted;
	}

	public static void clearCache(Context context){
		File cacheFile = new File(Utils.getCachePath(context));
		if (cacheFile != null && cacheFile.exists()) {
			// Measures before and after deletion for the log line; once the directory is gone, the
			// second measurement is 0.
			long size = getSizeOfFile(cacheFile);
			if (Utils.deleteDir(cacheFile)) {
				long size2 = getSizeOfFile(cacheFile);
				QLog.w("Qalixa", "Removed cache: "+ formatBytes(size) + " -> "+formatBytes(size2) + " ["+cacheFile.getAbsolutePath()+"]");
			} else {
				QLog.e("Qalixa", "Unable to remove cache [" + cacheFile.getAbsolutePath() + "]");
			}
		}
	}

	public static void showInstalledApplictions(final Activity activity) {
		final Runnable r = new Runnable() {
			public void run() {
				// Lists packages on the task queue off the UI thread, skips names containing the
				// listed vendor substrings, then shows the rest on the UI thread.
				List<ApplicationInfo> packages = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
				final StringBuilder sb = new StringBuilder();
				for (ApplicationInfo packageInfo : packages) {
					if (packageInfo.packageName.contains("android") || packageInfo.packageName.contains("samsung") || packageInfo.packageName.contains("com.sec")){
						continue;
					}
					sb.append(packageInfo.packageName).append("\n");
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAlertView(activity, "Installed Applications", sb.toString());
					}
				});
			}
		};
		AssyncTaskQueueManager.queue(r);
	}

    /*
    ** -------- Helpers --------
     */

	public static boolean isValidEmail(CharSequence target) {

		// Null gives false; otherwise the whole sequence must match the platform's email pattern.
		return target != null && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}


    /*
    ** -------- Strings --------
     */


	public static boolean isNullOrEmpty(String s){
		// Trims first, so whitespace-only strings count as empty.
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Joins each element's toString with delim between them; for example, ["a", "b", "c"] with ","
	 * gives "a,b,c", and an empty list gives "".
	 */
	public static String join(List<?> list, String delim) {
		StringBuilder sb;
		int len = list.size();
		switch (len) {
			case 0:
				return "";

			case 1:
				sb = new StringBuilder(list.get(0).toString());
				return sb.toString();

			default:
				sb = new StringBuilder(list.get(0).toString());
				for (int i = 1; i < len; i++)
					sb.append(delim)
							.append(list.get(i).toString());
				return sb.toString();
		}
	}

    /*
    ** -------- Fonts --------
     */


	public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
		try {
			// Replaces the static Typeface field named by defaultFontNameToOverride with the asset
			// font through reflection, so it affects only text that reads that field after this
			// call. Any failure is rethrown unchecked.
			final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

			final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
			defaultFontTypefaceField.setAccessible(true);
			defaultFontTypefaceField.set(null, customFontTypeface);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static void setIranTypeFace(Context context, String assetName){
		Utils.iranTypeFace = Typeface.createFromAsset(context.getAssets(), assetName);
	}

	public static Typeface getIranTypeFace(){
		return Utils.iranTypeFace;
	}

    /*
    ** -------- Custom Actionbar Elements --------
     */


    public static void setupDoneHandler(Activity activity, final Menu menu){
        setupDoneHandler(activity, menu, null);
    }

    public static void setupDoneHandler(Activity activity, final Menu menu, Integer titleResourceId){
		// Inflates the shared done menu; the optional title replaces the label text of the done
		// item's action view.
		activity.getMenuInflater().inflate(R.menu.generic_done_actions, menu);
		final MenuItem miDone = menu.findItem(R.id.done);
		if (titleResourceId != null){
			TextView tvDone = (TextView)miDone.getActionView().findViewById(R.id.tv_done);
			tvDone.setText(titleResourceId);
		}
		// A custom action view does not trigger the menu item by itself, so clicks are forwarded
		// through performIdentifierAction; they then reach the activity's item handling, where
		// isGenericDoneAction recognises them.
		miDone.getActionView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.performIdentifierAction(miDone.getItemId(), 0);
			}
		});
	}

    public static void refreshDoneButtonText(Menu menu){
        final MenuItem miDone = menu.findItem(R.id.done);
        TextView tvDone = (TextView)miDone.getActionView().findViewById(R.id.tv_done);
        // Restores the default done label after setupDoneHandler gave it a custom title.
        tvDone.setText(R.string.done);
    }

	public static boolean isGenericDoneAction(MenuItem item){
		return item.getItemId() == R.id.done;
	}


    /*
    ** -------- Map Helpers --------
     */


    public static LatLng getLocationByOffset(LatLng location, double offsetX, double offsetY){

        // Flat-earth approximation: offsets are taken in meters against this radius, and the
        // longitude step is widened by 1/cos(latitude). For example, offsetY 1000 gives dLat of
        // about 0.000157 rad, roughly 0.009 degrees.
        double earthRadius = 6378137.0;
        double dLat = offsetY/earthRadius;
        double dLon = offsetX/(earthRadius * Math.cos(Math.PI * location.latitude/180));

        double lat = location.latitude + (dLat * 180/Math.PI);
        double lon = location.longitude + (dLon * 180/Math.PI);

        // Clamp to a valid coordinate range
        if (lon < -179){
            lon = -179;
        }
        if (lon > 179){
            lon = 179;
        }
        if (lat < -89){
            lat = -89;
        }
        if (lat > 89){
            lat = 89;
        }

        return new LatLng(lat, lon);
    }

    public static void setVisible(View view, boolean isVisible){
        if (view != null) {
            // Hiding uses GONE, so the view also gives up its layout space; a null view is
            // ignored.
            int visibility = isVisible ? View.VISIBLE : View.GONE;
            view.setVisibility(visibility);
        }
    }

	public static Double tryParseDouble(String s){
		Double d = null;
		try {
			// Any failure, including a null or non-numeric string, gives null instead of an
			// exception.
			d = Double.valueOf(s);
		} catch (Exception e){}
		return d;
	}

	public static boolean hasContent(String s){
		return !isNullOrEmpty(s);
	}

    public static void closeSoftInput(Activity activity, View view){
        if (view != null) {
            // Clears focus first and then hides the keyboard using the view's window token; a null
            // view does nothing.
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static View.OnClickListener noOpListener(){
		// Returns a new listener on each call; clicks are consumed and nothing happens.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		};
	}

	@SuppressWarnings("unused")
	private static void getStructureOfJSONObject(JSONObject obj, String prefix){
		Iterator<String> keys = obj.keys();
		while(keys.hasNext()){
			String key = keys.next();
			String ss = prefix + "->" +key;
			JSONObject cObj = obj.optJSONObject(key);
			JSONArray cArr = obj.optJSONArray(key);
			String cVal = obj.optString(key);
			if (cArr == null && cObj == null){
				QLog.d("Qalixa JSONStructure", ss + " [" + cVal + "]");
			} else {
				QLog.d("Qalixa JSONStructure", ss);
				if (cObj != null){
					getStructureOfJSONObject(cObj, ss);
				} else {
					getStructureOfJSONArray(cArr, ss);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private static void getStructureOfJSONArray(JSONArray arr, String prefix){
		// Array elements get "->[index]" path segments, and nested objects or arrays recurse
		// through the two logging methods in turn.
		for (int j = 0; j < arr.length(); j++){
			String ss = prefix + "->["+j+"]";
			JSONObject cObj = arr.optJSONObject(j);
			JSONArray cArr = arr.optJSONArray(j);
			String cVal = arr.optString(j);
			if (cArr == null && cObj == null){
				QLog.d("Qalixa JSONStructure", ss + " [" + cVal + "]");
			} else {
				QLog.d("Qalixa JSONStructure", ss);
				if (cObj != null){
					getStructureOfJSONObject(cObj, ss);
				} else {
					getStructureOfJSONArray(cArr, ss);
				}
			}
		}
	}


}
