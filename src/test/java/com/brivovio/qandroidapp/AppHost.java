package com.brivovio.qandroidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brivovio.qandroidapp.activities.HomeView;
import com.brivovio.qandroidapp.activities.ProductView;
import com.brivovio.qandroidapp.activities.Splash;
import com.brivovio.qandroidapp.managers.QSavedUserData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests and the start: runs the main looper while the app's network and
 * worker threads answer, and starts the screens the app asks for.
 */
public final class AppHost {

    /**
     * Weak keys let finished screens be collected. This map holds the intent next() saw for each
     * screen, for returnResult.
     */
    private static final Map<Activity, Intent> requests = new WeakHashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    private AppHost() {
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (20 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock limit, because the looper's clock advances only through idleFor.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Advances the paused main looper's clock, so posted and delayed tasks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // Gives the app's worker threads real time to answer before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A start with a department saved: Splash, then HomeView with the ads around Tehran. */
    public static HomeView openHome(int department) {
        // Saved before Splash starts, so the single screen Splash opens is HomeView.
        QSavedUserData.savedData(RuntimeEnvironment.getApplication()).setCurrentDepartment(department);
        HomeView home = (HomeView) next(start(Splash.class, new Intent()));
        locate(35.709803, 51.422603);
        waitFor("the department's ads", () -> !shownAds(home).isEmpty());
        return home;
    }

    /** Taps the ad at this position in HomeView's list, and starts the ProductView it opens. */
    public static ProductView tapAd(HomeView home, int position) {
        GridView grid = home.findViewById(R.id.prodlist_grid);
        // The row is built fresh by the adapter, not taken from the screen, so positions off the
        // screen work too.
        grid.getAdapter().getView(position, null, grid).performClick();
        return (ProductView) next(home);
    }

    /** Taps the item at this position in the newest selection dialog. */
    public static void pick(int position) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
    }

    /** The text of the newest alert. */
    public static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown.
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        // Uses the intent recorded by next(), so only screens started through next() can return
        // results this way.
        shadowOf(caller).receiveResult(requests.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Taps a view of the screen's action bar (R.id.lay_option or R.id.lay_up). */
    public static void tapBar(Activity screen, int id) {
        screen.getActionBar().getCustomView().findViewById(id).performClick();
    }

    /** The ads a HomeView shows, each as "title | price", in list order. */
    public static List<String> shownAds(Activity home) {
        GridView grid = home.findViewById(R.id.prodlist_grid);
        List<String> ads = new ArrayList<>();
        // No adapter yet counts as no ads.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            // Rows with a hidden root are left out.
            if (row.findViewById(R.id.lay_root).getVisibility() == View.VISIBLE) {
                ads.add(text(row, R.id.title_label) + " | " + text(row, R.id.price_label));
            }
        }
        return ads;
    }

    /** The text a screen's TextView shows. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text a TextView inside a view, such as a list row, shows. */
    public static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** The device reports its position, as its GPS would. */
    public static void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume; the controller is kept for lifecycle().
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The lifecycle of a screen this host started, to pause or destroy it as the system would. */
    public static ActivityController<? extends Activity> lifecycle(Activity screen) {
        // Null for screens this host did not start.
        return controllers.get(screen);
    }

    /** Waits for the activity to start another screen, and starts it as the system would. */
    public static Activity next(Activity from) {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so each started screen is taken
        // only once.
        waitFor("a screen opened from " + from.getClass().getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Intent intent = started[0];
        // An implicit intent is resolved through the package manager to an activity class.
        String screen = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            // The new screen gets a copy of the intent; the original is kept for returnResult.
            Activity opened = start(Class.forName(screen).asSubclass(Activity.class), new Intent(intent));
            requests.put(opened, intent);
            return opened;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
