/*
 * Builds the settings screen, where the user views and changes currency, display language and
 * image upload quality, opens help, company and social link lists, and starts an app update when
 * one is available. onCreate wires every row to the single onClick dispatcher and fills the values
 * through SetView and updateTexts, which read the default shared preferences and the
 * QSessionManager singleton. The selection dialogs write their choice back to those preferences,
 * and a language choice goes through changeLang. changeLang switches the process locale, the
 * application resources and the session currency, then redraws the labels.
 */
package com.brivovio.qandroidapp.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovio.qandroidapp.AppConstant;
import com.brivovio.qandroidapp.Qalixa;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QCurrency;
import com.brivovio.qandroidapp.objects.QTile;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Setting extends QCoreActivity implements View.OnClickListener {
    /**
     * Request code for the currency picker; onActivityResult compares against it to know the
     * returned result belongs to that picker.
     */
    private static final int CurrencyData = 321;
    private Locale myLocale;
    TextView currencyName;
    TextView language_tv;
    TextView speed_tv;
    TextView virsionName;
    BaseEnums.ImageQuality _speed;
    BaseEnums.Language _language;
    RelativeLayout currency;
    RelativeLayout language_lay;
    RelativeLayout speed_lay;
    RelativeLayout faq;
    RelativeLayout company;
    RelativeLayout social;
    Qalixa appState;
    private Button btnUpgrade;
    /**
     * Set in onCreate only when the session reports an available update; onClick checks it before
     * opening the download screen.
     */
    boolean clickToUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        initializeActionBar();

        appState = (Qalixa) getApplicationContext();

        currencyName = (TextView) findViewById(R.id.setting_currency_tv2);
        virsionName = (TextView) findViewById(R.id.setting_version_tv2);

        language_tv = (TextView) findViewById(R.id.setting_lang_tv2);
        speed_tv = (TextView) findViewById(R.id.setting_speed_tv2);
        currency = (RelativeLayout) findViewById(R.id.setting_currency_lay);
        language_lay = (RelativeLayout) findViewById(R.id.setting_lang_lay);
        speed_lay = (RelativeLayout) findViewById(R.id.setting_speed_lay);
        faq = (RelativeLayout) findViewById(R.id.setting_faq_and_help_lay);
        company = (RelativeLayout) findViewById(R.id.setting_company_lay);
        social = (RelativeLayout) findViewById(R.id.setting_social_lay);

        btnUpgrade = (Button) findViewById(R.id.btn_upgrade);

        currency.setOnClickListener(this);
        faq.setOnClickListener(this);
        company.setOnClickListener(this);
        social.setOnClickListener(this);
        language_lay.setOnClickListener(this);
        speed_lay.setOnClickListener(this);
        btnUpgrade.setOnClickListener(this);

        // Fills the value labels before the version check below, so the currency, speed and
        // language rows show stored data from the start.
        SetView();

        String currentVersion = Utils.getCurrentAppVersion(getApplicationContext());
        String availableVersion = QSessionManager.sharedInstance(getApplicationContext()).getAvailableUpdate();

        // The version text is the same in both branches; the only difference is whether the
        // upgrade button stays visible and clickable.
        if (availableVersion != null) {
            virsionName.setText(currentVersion);
            clickToUpdate = true;
        } else {
            virsionName.setText(currentVersion);
            btnUpgrade.setVisibility(View.GONE);
        }

        QAnalytics.trackScreen(getApplicationContext(), "SettingsView");
        updateTexts();
    }

    private void initializeActionBar() {
        QActionBar actionBar = new QActionBar(this, QActionBar.Department.Off, QActionBar.OptionAction.Off, QActionBar.UpAction.On);
        actionBar.setTitle(R.string.settings);
    }

    /**
     * Reads the current currency from the session and the two stored enum positions, and writes
     * their display names into the value labels.
     */
    private void SetView() {

        QCurrency selectedCurrency = QSessionManager.sharedInstance(getApplicationContext()).getCurrentCurrency();
        if (selectedCurrency != null) {
            // Currencies with this short code show their full name; every other currency shows its
            // short code.
            if (selectedCurrency.getNameShort().equalsIgnoreCase("XTM"))
                currencyName.setText(selectedCurrency.getName());
            else
                currencyName.setText(selectedCurrency.getNameShort());
        }

        // The returned number is used directly as an index into values(), so a stored number
        // outside the enum's range would throw here.
        int imageQualityInt = internetSpeedFromSharedPreferences();
        BaseEnums.ImageQuality imageQuality = BaseEnums.ImageQuality.values()[imageQualityInt];

        int languageInt = languageFromSharedPreferences();
        BaseEnums.Language language = BaseEnums.Language.values()[languageInt];

        speed_tv.setText(imageQuality.GetSpeedName());
        language_tv.setText(language.languageName);
    }

    // The preference may have been stored either as an int or as a string
    private int internetSpeedFromSharedPreferences() {
        // Starts at -1 and "false" so the code below can tell which of the two typed reads
        // succeeded.
        int internetSpeedInt = -1;
        String internetSpeedString = "false";
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // getInt throws when the key holds a string, and the empty catch leaves -1 in place.
        try {
            internetSpeedInt = sharedPrefs.getInt(AppConstant.INTERNET_SPEED_KEY, BaseEnums.ImageQuality.low.id);
        } catch (Exception e) {
        }

        // getString throws when the key holds an int, leaving "false"; when the key is absent it
        // returns the low-quality id as text.
        try {
            internetSpeedString = sharedPrefs.getString(AppConstant.INTERNET_SPEED_KEY, "" + BaseEnums.ImageQuality.low.id);
        } catch (Exception e) {
        }

        // Example: stored int 2 gives int 2 and string "false", so neither branch runs and 2 is
        // returned; stored string "1" gives -1 and "1", so the second branch parses 1.
        if (internetSpeedInt == -1 && internetSpeedString.equalsIgnoreCase("false"))
            internetSpeedInt = BaseEnums.ImageQuality.low.id;
        else if (!internetSpeedString.equalsIgnoreCase("false")) {
            internetSpeedInt = Integer.valueOf(internetSpeedString);
        }
        return internetSpeedInt;
    }

    // The preference may have been stored either as an int or as a string
    private int languageFromSharedPreferences() {
        // Same two-typed read as the speed lookup, with Persian as the fallback when the key is
        // missing.
        int languageInt = -1;
        String languageString = "false";
        BaseEnums.Language fallbackLanguage = BaseEnums.Language.persian;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {
            languageInt = sharedPrefs.getInt(AppConstant.LANGUAGE_KEY, fallbackLanguage.id);
        } catch (Exception e) {
        }

        try {
            languageString = sharedPrefs.getString(AppConstant.LANGUAGE_KEY, "" + fallbackLanguage.id);
        } catch (Exception e) {
        }

        // When the key is absent, getString returns the fallback id as text, so this path parses
        // Persian's id rather than taking the first branch.
        if (languageInt == -1 && languageString.equalsIgnoreCase("false"))
            languageInt = fallbackLanguage.id;
        else if (!languageString.equalsIgnoreCase("false")) {
            languageInt = Integer.valueOf(languageString);
        }
        return languageInt;
    }

    @Override
    public void onClick(View v) {
        // Default locale language code, appended to the help and about links so the pages open in
        // the current language.
        String langCode = Locale.getDefault().getLanguage();
        List<String> data;
        switch (v.getId()) {
            case R.id.setting_currency_lay:
                getAnalytics().reportEvent("Settings", "Clicked", "Currency");
                // Opens the currency list through an implicit action and waits for its result,
                // which onActivityResult handles.
                Intent currencyView = new Intent("com.brivovio.qandroidapp.CURRENCYLISTNAME");
                startActivityForResult(currencyView, CurrencyData);
                break;
            case R.id.setting_lang_lay:
                getAnalytics().reportEvent("Settings", "Clicked", "Language");
                data = new ArrayList<String>();
                // Options are listed in enum declaration order, so the position the dialog reports
                // maps back through values()[item].
                for (BaseEnums.Language language : BaseEnums.Language.values()) {
                    data.add(language.languageName);
                }
                Utils.showSelectionDialog(this, getString(R.string.language), data, getLanguageOnClickListener());
                break;
            case R.id.setting_speed_lay:
                getAnalytics().reportEvent("Settings", "Clicked", "ImageUploadSpeed");
                data = new ArrayList<String>();
                for (BaseEnums.ImageQuality imageQuality : BaseEnums.ImageQuality.values()) {
                    data.add(getString(imageQuality.GetSpeedName()));
                }
                Utils.showSelectionDialog(this, getString(R.string.image_upload_quality), data, getUploadSpeedOnClickListener());
                break;
            case R.id.setting_faq_and_help_lay:
                getAnalytics().reportEvent("Settings", "Clicked", "FAQ & Help");
                List<QTile> tilesFaq = new ArrayList<QTile>();
                // Three link tiles and one mail tile are passed to QTileViewer as a Serializable
                // list with a title extra.
                tilesFaq.add(new QTile(getString(R.string.faq_title), QTile.TileType.TTLink, "http://www.examplemarket.example/help/faq.html?locale=" + langCode));
                tilesFaq.add(new QTile(getString(R.string.howToSellFast_title), QTile.TileType.TTLink, "http://www.examplemarket.example/help/howtosellfast.html?locale=" + langCode));
                tilesFaq.add(new QTile(getString(R.string.staySafe_title), QTile.TileType.TTLink, "http://www.examplemarket.example/help/staysafe.html?locale=" + langCode));
                String email = "contact@examplemarket.example";
                tilesFaq.add(new QTile(getString(R.string.contact), QTile.TileType.TTMail, email));

                Intent tilesViewIntentFaq = new Intent(getApplicationContext(), QTileViewer.class);
                tilesViewIntentFaq.putExtra("title", getString(R.string.footer_link_faqandhelp));
                tilesViewIntentFaq.putExtra("list", (Serializable) tilesFaq);
                startActivity(tilesViewIntentFaq);
                break;
            case R.id.setting_company_lay:
                String termsCondition;
                Locale current = Locale.getDefault();
                // The terms link depends only on whether the default locale's language matches
                // Persian's language code.
                if (current.getLanguage().equalsIgnoreCase(BaseEnums.Language.persian.languageCode))
                    termsCondition = "http://www.examplemarket.example/terms_examplemarket.html";
                else
                    termsCondition = "http://www.examplemarket.example/terms_tradeapp.html";
                getAnalytics().reportEvent("Settings", "Clicked", "Company");
                List<QTile> tilesCom = new ArrayList<QTile>();
                tilesCom.add(new QTile(getString(R.string.aboutqalixa), QTile.TileType.TTLink, "http://www.examplemarket.example/help/about.html?locale=" + langCode));
                tilesCom.add(new QTile(getString(R.string.termsconditions), QTile.TileType.TTLink, termsCondition));

                Intent tilesViewIntentCom = new Intent(getApplicationContext(), QTileViewer.class);
                tilesViewIntentCom.putExtra("title", getString(R.string.footer_link_company));
                tilesViewIntentCom.putExtra("list", (Serializable) tilesCom);
                startActivity(tilesViewIntentCom);
                break;
            case R.id.setting_social_lay:
                getAnalytics().reportEvent("Settings", "Clicked", "Social");
                List<QTile> tilesSoc = new ArrayList<QTile>();

                String facebookUrl = "http://facebook.com/examplemarket/";
                String twitterUrl = "http://twitter.com/examplemarket";
                String googleUrl = "http://plus.google.com/+ExampleMarket";

                String facebookAppUri = "fb://profile/examplemarket";
                String twitterAppUri = "twitter://user?screen_name=examplemarket";
                String googleAppUrl = "https://plus.google.com/+ExampleMarket/posts";

                // Each network gets an app URI tile when its app is installed and a plain web link
                // tile otherwise.
                if (Utils.isFacebookInstalled(this))
                    tilesSoc.add(new QTile(getString(R.string.footer_link_social_facebook), QTile.TileType.TTAPPUri, facebookAppUri));
                else
                    tilesSoc.add(new QTile(getString(R.string.footer_link_social_facebook), QTile.TileType.TTLink, facebookUrl));

                if (Utils.isTwitterInstalled(this))
                    tilesSoc.add(new QTile(getString(R.string.footer_link_social_twitter), QTile.TileType.TTAPPUri, twitterAppUri));
                else
                    tilesSoc.add(new QTile(getString(R.string.footer_link_social_twitter), QTile.TileType.TTLink, twitterUrl));

                if (Utils.isGooglePlusInstalled(this))
                    tilesSoc.add(new QTile(getString(R.string.footer_link_social_googleplus), QTile.TileType.TTAPPUri, googleAppUrl));
                else
                    tilesSoc.add(new QTile(getString(R.string.footer_link_social_googleplus), QTile.TileType.TTLink, googleUrl));

                Intent tilesViewIntentSoc = new Intent(getApplicationContext(), QTileViewer.class);
                tilesViewIntentSoc.putExtra("title", getString(R.string.footer_link_social));
                tilesViewIntentSoc.putExtra("list", (Serializable) tilesSoc);
                startActivity(tilesViewIntentSoc);
                break;
            case R.id.btn_upgrade:
                // The button is hidden when no update exists, and this flag guards the click as
                // well.
                if (clickToUpdate) {
                    Intent updateIntent = new Intent(getApplicationContext(), DownloadLatestApplicationView.class);
                    startActivity(updateIntent);
                }
                break;
        }
    }

    /**
     * Stores the dialog position itself as the speed value, so the number read back later is the
     * enum position.
     */
    private DialogInterface.OnClickListener getUploadSpeedOnClickListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editorPrefs = sharedPrefs.edit();

                // The dialog item index is used as the enum position, which matches the order the
                // options were listed in onClick.
                _speed = BaseEnums.ImageQuality.values()[item];
                getAnalytics().reportEvent("Settings", "Clicked", "" + _speed);

                speed_tv.setText(_speed.GetSpeedName());
                // Written as an int, so the next read takes the getInt path; commit writes
                // synchronously before the dialog returns.
                editorPrefs.putInt(AppConstant.INTERNET_SPEED_KEY, item);
                editorPrefs.commit();
            }
        };
    }

    /**
     * Applies the chosen language immediately through changeLang, then stores the enum's id under
     * the language key.
     */
    private DialogInterface.OnClickListener getLanguageOnClickListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editorPrefs = sharedPrefs.edit();

                _language = BaseEnums.Language.values()[item];
                changeLang(_language.languageName);

                // SetView later uses the stored id as an index into values(), so the id and the
                // enum position must agree.
                editorPrefs.putInt(AppConstant.LANGUAGE_KEY, _language.id);
                editorPrefs.commit();
            }
        };
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes the labels after any child result, not only the currency picker.
        SetView();
        // After a successful currency pick, the session already holds the new currency; this
        // re-reads it and applies the same full-name rule as SetView.
        if (requestCode == CurrencyData && resultCode == Activity.RESULT_OK) {
            QCurrency c = QSessionManager.sharedInstance(getApplicationContext()).getCurrentCurrency();
            if (c.getNameShort().equalsIgnoreCase("XTM"))
                currencyName.setText(c.getName());
            else
                currencyName.setText(c.getNameShort());
        }
    }


    @Override
    public void finishFromChild(Activity child) {
        // Refreshes the displayed values before the child's finish is handled by the base class.
        SetView();
        super.finishFromChild(child);
    }


    /**
     * Maps a language display name to a locale and, for some languages, to a session currency.
     * French and Spanish change only the locale. An unmatched name leaves myLocale at its previous
     * value.
     */
    public void changeLang(String lang) {
        // An empty name stops the change before the locale, currency or preferences are touched.
        if (lang.equalsIgnoreCase("")) return;
        if (lang.equals(BaseEnums.Language.persian.languageName)) {
            myLocale = new Locale("fa", "IR");
            QSessionManager.sharedInstance(getApplicationContext()).setCurrentCurrency(QSessionManager.sharedInstance(getApplicationContext()).getCurrency("XTM"));
        } else if (lang.equals(BaseEnums.Language.english.languageName)) {
            myLocale = new Locale("en", "US");
            QSessionManager.sharedInstance(getApplicationContext()).setCurrentCurrency(QSessionManager.sharedInstance(getApplicationContext()).getCurrency("USD"));
        } else if (lang.equals(BaseEnums.Language.swedish.languageName)) {
            myLocale = new Locale("sv", "SE");
            QSessionManager.sharedInstance(getApplicationContext()).setCurrentCurrency(QSessionManager.sharedInstance(getApplicationContext()).getCurrency("SEK"));
        } else if (lang.equals(BaseEnums.Language.french.languageName)) {
            myLocale = new Locale("fr", "FR");
        } else if (lang.equals(BaseEnums.Language.german.languageName)) {
            myLocale = new Locale("de", "DE");
            QSessionManager.sharedInstance(getApplicationContext()).setCurrentCurrency(QSessionManager.sharedInstance(getApplicationContext()).getCurrency("EUR"));
        } else if (lang.equals(BaseEnums.Language.spanish.languageName)) {
            myLocale = new Locale("es", "ES");
        }
        // The application keeps the chosen locale, so a configuration change does not undo it.
        appState.setLocale(myLocale);

        // Reports the chosen language name as an analytics event.
        getAnalytics().reportEvent("Settings", "language", lang);

        // Shows the short code of whatever currency the session now holds, which the branches
        // above may just have replaced.
        currencyName.setText(QSessionManager.sharedInstance(getApplicationContext()).getCurrentCurrency().getNameShort());
        // The default locale must be set before the calls below that read Locale.getDefault(): the
        // currency update and the category reload.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Updates the application's resources so that getString and setText with resource ids
        // resolve in the new language for updateTexts and the action bar.
        getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());

        // Must run after updateConfiguration, otherwise the labels would reload in the old
        // language.
        updateTexts();

        // Passes the new default language code to the session.
        QSessionManager.sharedInstance(getApplicationContext()).updateTomanToLanguage(Locale.getDefault().getLanguage());

        QSavedUserData userPrefs = QSavedUserData.savedData(getApplicationContext());
        userPrefs.setLocale(myLocale);

        // Reloads the top-level category in the new language, then rebuilds the action bar so its
        // title uses the new strings.
        GetCategoryforNewLanguage();
        initializeActionBar();
    }

    /**
     * Reloads every static label from resources so they follow the current configuration; used on
     * creation and after a language change.
     */
    private void updateTexts() {
        ((TextView) findViewById(R.id.setting_currency_et1)).setText(R.string.currency);
        ((TextView) findViewById(R.id.setting_faq_and_help_et1)).setText(R.string.footer_link_faqandhelp);
        ((TextView) findViewById(R.id.setting_company_et1)).setText(R.string.footer_link_company);
        ((TextView) findViewById(R.id.setting_social_et1)).setText(R.string.footer_link_social);
        ((TextView) findViewById(R.id.setting_version_tv1)).setText(R.string.version);
        ((TextView) findViewById(R.id.setting_lang_et1)).setText(R.string.language);
        ((TextView) findViewById(R.id.setting_speed_et1)).setText(R.string.image_upload_quality);
        btnUpgrade.setText(R.string.update);

        // Reads the stored speed through the same typed lookup as SetView and uses it as an enum
        // index.
        int internetSpeed = internetSpeedFromSharedPreferences();
        speed_tv.setText(BaseEnums.ImageQuality.values()[internetSpeed].GetSpeedName());
        language_tv.setText(Utils.getCurrentLanguageName());
    }

    /**
     * Reloads the current department's top-level category in the default locale's language and
     * stores it in the session.
     */
    private void GetCategoryforNewLanguage() {
        BaseEnums.Department d = QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext());

        // The load is asynchronous through CategoryBlock, so the session category changes only
        // when the callback runs.
        CategoryManager.sharedManager(getApplicationContext()).loadCategory(d.topLevelCategory, Locale.getDefault().getLanguage(), new CategoryBlock() {
            @Override
            public void loadedCategory(QCategory cat, boolean cached) {
                // A null category leaves the session's current category as it was and sends an
                // error report instead.
                if(cat!=null)
                    QSessionManager.sharedInstance(getApplicationContext()).setCurrentCategory(cat);
                else
                    getAnalytics().sendErrorReport("Error fetching category when changing language");
            }
        });
    }
}
