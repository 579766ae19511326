/*
 * Shows a splash image with a progress dialog at the bottom, then one second later starts a
 * three-step load. First it checks the network and fetches a test page. On success it loads
 * currencies and the current department's top-level category. Each completed step adds one to
 * currentL, and updateProgressViewAndGotoHomeViewIfDone opens the next screen once currentL
 * reaches maxL. Any connection failure shows a retry/cancel alert, and a retry starts again from
 * startLoading with the counter reset. The next screen is the department selector when no
 * department is stored in preferences, and the home view otherwise.
 */
package com.brivovio.qandroidapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.Tracker;
import com.brivovio.qandroidapp.GPSTracker;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.blocks.CurrencyBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.NetworkManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QCurrency;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The {@link android.app.Activity} that is responsible for loading necessary information that we need for the application before
 * moving on.
 */
public class Splash extends Activity
{

    private ProgressDialog progressDialog;
    /**
     * Number of completed loading steps. startLoading resets it to 0, and it is compared against
     * maxL to decide when to leave the splash screen.
     */
    private int currentL = 0;
    /**
     * One step each for the reachable test page, the loaded currencies and the loaded category.
     */
    private final static int maxL = 3;
    /**
     * Stops reportNoConnection from stacking alerts when several loads fail. It is cleared when
     * either alert button is pressed or when the alert fails to show.
     */
    private boolean showingNoInternetAlert = false;
    /**
     * Stored department preference, or -1 when none has been saved. goToHomeView uses it to choose
     * the screen to open.
     */
    private int department;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // A determinate bar with maximum maxL, so each completed step moves it by a third. Tapping
        // outside the dialog does not cancel it.
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.getWindow().setGravity(Gravity.BOTTOM);
        progressDialog.setMax(maxL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.loading___));

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The platform title view has no public id constant, so its id is looked up by
                // name in the android package. ProgressDialog is an AlertDialog subclass, which
                // makes the casts valid.
                int idAlertTitle = getApplicationContext()
                        .getResources().getIdentifier("alertTitle", "id", "android");
                TextView title = (TextView) ((AlertDialog) dialog).findViewById(idAlertTitle);
                TextView message = (TextView) ((AlertDialog) dialog).findViewById(android.R.id.message);

                title.setTypeface(Utils.getIranTypeFace());
                message.setTypeface(Utils.getIranTypeFace());
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        department = sharedPreferences.getInt("Pref_key_Current_Department", -1);

        // The saved locale is applied before loading starts. loadCategories reads
        // Locale.getDefault(), so the category is requested in that language.
        Locale savedLocale = QSavedUserData
                .savedData(getApplicationContext()).getLocale();
        if(savedLocale != null)
        {
            Locale.setDefault(savedLocale);
        }

        ImageView imgsplash = (ImageView) findViewById(R.id.imgsplash);
        imgsplash.setImageResource(R.drawable.loadscreen_bazaargahan);

        Runnable mMyRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                startLoading();
            }
        };

        // The Handler is created on the UI thread in onCreate, so startLoading, including its
        // network request, runs on that thread one second after creation.
        Handler mMyHandler = new Handler();
        mMyHandler.postDelayed(mMyRunnable, 1000);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The dialog is shown here rather than in onCreate so it reappears whenever the activity
        // becomes visible again. onStop dismisses it.
        if(!progressDialog.isShowing())
        {
            progressDialog.show();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        progressDialog.dismiss();
    }

    private void startLoading()
    {
        // Resetting the counter lets a retry from the alert count all three steps afresh.
        currentL = 0;
        if(
                getSessionManager().isNetworkAvailable(
                        getApplicationContext()
                )
                )
        {
            try
            {
                int code = (new NetworkManager(getApplicationContext())).
                        networkTask("http://www.qshop.example/appTest.html");

                // Only a 2xx status counts as reachable. For example, a 404 or a 500 shows the
                // alert, and so does any exception thrown by the request.
                if(code >= 200 && code < 300)
                {
                    // The successful test page is the first of the three steps.
                    // loadInitialInformation starts the other two.
                    currentL += 1;
                    updateProgressViewAndGotoHomeViewIfDone();
                    loadInitialInformation();
                }
                else
                {
                    reportNoConnection();
                }
            }
            catch (Exception e)
            {
                getAnalytics().sendErrorReport(e);
                reportNoConnection();
            }
        }
        else
        {
            reportNoConnection();
        }
    }

    private QAnalytics getAnalytics()
    {
        return QAnalytics.sharedInstance(
                getApplicationContext()
        );
    }

    private void reportNoConnection()
    {
        if (!showingNoInternetAlert)
        {
            showingNoInternetAlert = true;
            // OK clears the flag and retries from startLoading. Cancel clears the flag and
            // finishes the activity.
            AlertDialog.Builder alert = new AlertDialog.Builder(Splash.this);
            alert.setTitle(getString(R.string.error));
            alert.setMessage(
                    getString(R.string.unable_to_connect_to_internet__please_check_your_internet_connection_and_retry)
            );

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingNoInternetAlert = false;
                    startLoading();
                }
            });

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingNoInternetAlert = false;
                    finish();
                }
            });

            // If the alert cannot be shown, the flag is reset so a later failure can try again.
            try
            {
                alert.show();
            }
            catch (Exception e)
            {
                getAnalytics().sendErrorReport(e);
                showingNoInternetAlert = false;
            }

            // The offline text stays until the next completed step, when
            // updateProgressViewAndGotoHomeViewIfDone sets the message back to loading.
            progressDialog.setMessage(getString(R.string.internet_offline));
        }
    }

    private void loadInitialInformation()
    {
        QAnalytics.trackScreen(getApplicationContext(), "Loading View");
        setupUncaughtExceptionHandler(
                QAnalytics.getAppTracker(
                        getApplicationContext()
                )
        );

        // Location loading is only started here. It does not count toward the progress steps.
        getLocation();
        loadVitalInformation();
    }

    private void setupUncaughtExceptionHandler(Tracker t)
    {
        // Wraps the current default handler once, so crashes still reach the previous handler
        // after they are reported.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter)
            return;
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                t, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext());

        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    private void getLocation()
    {
        GPSTracker.sharedInstance(getApplicationContext()).loadInitialLocation();
    }

    private void loadVitalInformation()
    {
        loadCurrencies();
        loadCategories();
    }

    private void loadCurrencies()
    {
        boolean forceLoad = true;
        // Loading is forced. On success, the currency matching the current locale is stored in the
        // session and counted as a step.
        NetworkManager.sharedFetcher(getApplicationContext()).loadCurrencies(forceLoad, new CurrencyBlock()
        {
            @Override
            public void finishedLoadingCurrencies()
            {
                QCurrency c = NetworkManager
                        .sharedFetcher(getApplicationContext())
                        .getCurrencyForCurrentLocale(getApplicationContext());

                getSessionManager().setCurrentCurrency(c);

                currentL += 1;
                updateProgressViewAndGotoHomeViewIfDone();
                super.finishedLoadingCurrencies();
            }

            @Override
            public void errorLoadingCurrency(String s)
            {
                // A currency error does not advance the counter, so this attempt cannot reach the
                // next screen. Only the alert's retry or cancel moves things on.
                getAnalytics().sendErrorReport(s);
                reportNoConnection();
                super.errorLoadingCurrency(s);
            }
        });
    }

    private void loadCategories()
    {
        // This local variable shadows the int field of the same name. Its topLevelCategory is the
        // ID of the category to load.
        final BaseEnums.Department department =
                getSessionManager().getCurrentDepartment(getApplicationContext());

        String categoryID = department.topLevelCategory;

        CategoryManager.sharedManager(
                getApplicationContext()
        ).loadCategory(
                categoryID, Locale.getDefault().getLanguage(), new CategoryBlock()
                {
                    @Override
                    public void loadedCategory(QCategory cat, boolean cached)
                    {
                        // The step is counted even when the category is null.
                        // managerLoadedCategory only reports that case.
                        managerLoadedCategory(cat);
                        currentL += 1;
                        updateProgressViewAndGotoHomeViewIfDone();
                    }
                }
        );
    }

    private void updateProgressViewAndGotoHomeViewIfDone()
    {
        // The message is reset as well, which replaces any offline text set by reportNoConnection.
        progressDialog.setProgress(currentL);
        progressDialog.setMessage(getString(R.string.loading___));
        // With maxL at 3, the third completed step opens the next screen.
        if (currentL >= maxL)
        {
            goToHomeView();
        }
    }

    private void goToHomeView()
    {
        // short delay before opening the next screen
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs on the Timer's background thread, so starting the activity is
                // posted back to the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent openStartingPoint;
                        // -1 is the default read in onCreate and means no department has been
                        // chosen yet.
                        if(department == -1)
                        {
                            openStartingPoint = new Intent(getApplicationContext(), DepartmentSelector.class);
                        }
                        else
                        {
                            openStartingPoint = new Intent(getApplicationContext(), HomeView.class);
                        }
                        startActivity(openStartingPoint);
                        // Finishing removes the splash from the back stack, so pressing Back does
                        // not return to it.
                        finish();
                    }
                });
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, 500);
    }

    private void managerLoadedCategory(QCategory cat)
    {
        if(cat != null)
        {
            getSessionManager().setCurrentCategory(cat);
        }
        else
        {
            getAnalytics().sendErrorReport("Error fetching category when loading application");
        }
    }

    private QSessionManager getSessionManager()
    {
        return QSessionManager.sharedInstance(getApplicationContext());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Any pause ends the activity, so the splash screen is never resumed once the user leaves
        // it.
        finish();
    }
}
