/*
 * Checks six pieces of session state the app needs (currency list, current currency, language,
 * current category, search location, device location) and tries to restore each one that is
 * missing. Each check reports through addDone or addError into static arrays. checkIfFullyLoaded
 * sets fullyLoaded once the reports add up to six. When the currency list or current category is
 * missing, its reload is asynchronous and may report from a callback after checkVitals has
 * returned. In that case the returned value is false, and the static flag turns true only later.
 */
package com.brivovio.qandroidapp.utils;

import android.content.Context;

import com.android.volley.toolbox.StringRequest;
import com.brivovio.qandroidapp.GPSTracker;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.blocks.CurrencyBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.NetworkManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QCurrency;

import java.util.HashMap;
import java.util.Locale;

public class VitalInformationUtils {

	private VitalInformationUtils() {
	}

	/**
	 * Shared by all calls and reset by checkVitals. The arrays hold the names of checks that
	 * succeeded or failed, and each counter is the next free index in its array.
	 */
	static boolean	fullyLoaded	= false;
	static int		checks;
	static String[]	done;
	static String[]	errors;
	static int		doneLenght;
	static int		errorsLenght;

	public static boolean checkVitals(final Context context) {
		fullyLoaded = false;
		// Must equal the number of verify calls below. The arrays are sized by it, so a seventh
		// report would overflow them with ArrayIndexOutOfBoundsException.
		checks = 6;
		done = new String[checks];
		errors = new String[checks];
		doneLenght = 0;
		errorsLenght = 0;

		// Currencies are checked before the current currency, because loadCurrentCurrency can
		// derive one only once the currency map has entries.
		verifyCurrencies(context);
		verifyCurrentCurrency(context);
		verifyDefaultLanguage(context);
		verifyCurrentCategory(context);
		verifySearchLocation(context);
		verifyDeviceLocation(context);

		// Example: everything is present except the category, whose load starts. Five reports give
		// 5 of 6, so false is returned; the category callback's report later brings the total to
		// 6.
		checkIfFullyLoaded();

		return fullyLoaded;
	}

	private static void checkIfFullyLoaded() {

		// Every check has reported either success or failure
		if ((doneLenght + errorsLenght) == checks) {
			fullyLoaded = true;
		}
	}

	/**
	 * Every report re-runs the completeness check, which is how a callback arriving after
	 * checkVitals has returned still sets fullyLoaded.
	 */
	private static void addDone(String s) {
		done[doneLenght] = s;
		doneLenght++;
		checkIfFullyLoaded();
	}

	private static void addError(String s) {
		errors[errorsLenght] = s;
		errorsLenght++;
		checkIfFullyLoaded();
	}

	private static void verifyCurrencies(final Context context) {
		if (!checkCurrencies(context)) {
			// Runs when the reload finishes. The current currency is filled from the locale if
			// still unset, since verifyCurrentCurrency may already have failed while the map was
			// empty.
			CurrencyBlock callback = new CurrencyBlock() {
				@Override
				public void finishedLoadingCurrencies() {
					QCurrency currency = QSessionManager.sharedInstance(context).getCurrentCurrency();
					if (currency == null) {
						currency = NetworkManager.sharedFetcher(context).getCurrencyForCurrentLocale(context);
						QSessionManager.sharedInstance(context).setCurrentCurrency(currency);
					}
					VitalInformationUtils.addDone("currencies");

					super.finishedLoadingCurrencies();
				}

				@Override
				public void errorLoadingCurrency(String error) {
					QAnalytics.sharedInstance(context).sendErrorReport("Error reloading currencies");
					VitalInformationUtils.addError("currencies");
					super.errorLoadingCurrency(error);
				}
			};
			// If loading never started, the error is reported at once; otherwise the callback
			// reports.
			if (loadCurrencies(context, callback)) {
				QLog.i("Listora", "Reloading currencies");
			} else {
				QAnalytics.sharedInstance(context).sendErrorReport("Error reloading currencies");
				VitalInformationUtils.addError("currencies");
			}
		} else {
			VitalInformationUtils.addDone("currencies");
		}
	}

	private static boolean checkCurrencies(Context context) {
		HashMap<String, QCurrency> currencies = QSessionManager.sharedInstance(context).getCurrencies();
		if ((currencies != null) && (currencies.size() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when NetworkManager hands back a request object; a null context or callback skips
	 * the request entirely.
	 */
	private static boolean loadCurrencies(Context context, CurrencyBlock callback) {
		boolean success = false;
		if ((context != null) && (callback != null)) {
			QLog.i("Listora", "NetworkManager.sharedFetcher(" + context + ").loadCurrencies(" + callback + ");");
			StringRequest sr = NetworkManager.sharedFetcher(context).loadCurrencies(false, callback);
			if (sr != null) {
				return true;
			}
		}
		return success;
	}

	private static void verifyCurrentCurrency(final Context context) {
		if (!checkCurrentCurrency(context)) {
			if (loadCurrentCurrency(context)) {
				QLog.i("Listora", "Reloading current currency");
				VitalInformationUtils.addDone("current currency");
			} else {
				QAnalytics.sharedInstance(context).sendErrorReport("Error reloading current currency");
				VitalInformationUtils.addError("current currency");
			}
		} else {
			VitalInformationUtils.addDone("current currency");
		}
	}

	private static boolean checkCurrentCurrency(Context context) {
		QCurrency currency = QSessionManager.sharedInstance(context).getCurrentCurrency();
		if (currency != null) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean loadCurrentCurrency(Context context) {
		// A currency is derived from the locale only when the currency map has entries. When the
		// map is empty, this returns false and the check is reported as an error.
		if (checkCurrencies(context)) {
			QCurrency currency = NetworkManager.sharedFetcher(context).getCurrencyForCurrentLocale(context);
			if (currency != null) {
				QSessionManager.sharedInstance(context).setCurrentCurrency(currency);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static void verifyDefaultLanguage(Context context) {
		if (!checkDefaultLanguage()) {
			if (loadDefaultLanguage()) {
				QLog.i("Listora", "Reloading default language");
				VitalInformationUtils.addDone("language");
			} else {
				QAnalytics.sharedInstance(context).sendErrorReport("Error reloading language");
				VitalInformationUtils.addError("language");
			}
		} else {
			VitalInformationUtils.addDone("language");
		}
	}

	/**
	 * The default locale counts as valid only if BaseEnums.Language recognizes its language code.
	 */
	private static boolean checkDefaultLanguage() {
		String languageCode = Locale.getDefault().getLanguage();
		BaseEnums.Language language = BaseEnums.Language.getLanguage(languageCode);
		if (language != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Falls back to the Persian locale as the process default, which also switches on the Persian
	 * digit formatting used by the offer classes. This always returns true, so the language check
	 * never reports an error.
	 */
	private static boolean loadDefaultLanguage() {
		Locale locale = BaseEnums.Language.persian.getLocale();
		Locale.setDefault(locale);
		return true;
	}

	private static void verifyCurrentCategory(final Context context) {
		if (!checkCurrentCategory(context)) {
			// Reports success only when a non-null category arrives; newVersion is not used here.
			CategoryBlock callback = new CategoryBlock() {
				@Override
				public void loadedCategory(QCategory category, boolean newVersion) {
					if (category != null) {
						QSessionManager.sharedInstance(context).setCurrentCategory(category);
						VitalInformationUtils.addDone("current category");
					} else {
						QAnalytics.sharedInstance(context).sendErrorReport("Error reloading current category");
						VitalInformationUtils.addError("current category");
					}
				}
			};
			if (loadCurrentCategory(context, callback)) {
				QLog.i("Listora", "Reloading current category");
			} else {
				QAnalytics.sharedInstance(context).sendErrorReport("Error reloading current category");
				VitalInformationUtils.addError("current category");
			}
		} else {
			VitalInformationUtils.addDone("current category");
		}

	}

	private static boolean checkCurrentCategory(Context context) {
		QCategory category = QSessionManager.sharedInstance(context).getCurrentCategory();
		if (category != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always returns true, so this check's outcome comes only from the callback. It requests the
	 * top-level category of the session's current department in the current default language,
	 * which the language check above may have just changed.
	 */
	private static boolean loadCurrentCategory(Context context, CategoryBlock callback) {
		boolean loading = true;
		BaseEnums.Department department = QSessionManager.sharedInstance(context).getCurrentDepartment(context);
		CategoryManager.sharedManager(context).loadCategory(department.topLevelCategory, Locale.getDefault().getLanguage(), callback);
		return loading;
	}

	private static void verifySearchLocation(final Context context) {
		if (!checkSearchLocation(context)) {
			if (loadSearchLocation(context)) {
				QLog.i("Listora", "Reloading search location");
				VitalInformationUtils.addDone("search location");
			} else {
				QAnalytics.sharedInstance(context).sendErrorReport("Error reloading search location");
				VitalInformationUtils.addError("search location");
			}
		} else {
			VitalInformationUtils.addDone("search location");
		}
	}

	private static boolean checkSearchLocation(Context context) {
		return QSessionManager.sharedInstance(context).getSearchLocation() != null;
	}

	/**
	 * Reports success as soon as loadInitialLocation has been started for a non-null context,
	 * before any location has been obtained.
	 */
	private static boolean loadSearchLocation(Context context) {
		boolean loading = false;
		if (context != null) {
			GPSTracker.sharedInstance(context).loadInitialLocation();
			loading = true;
		}
		return loading;
	}

	private static void verifyDeviceLocation(final Context context) {
		if (!checkDeviceLocation(context)) {
			if (loadDeviceLocation(context)) {
				QLog.i("Listora", "Reloading device location");
				VitalInformationUtils.addDone("device location");
			} else {
				QAnalytics.sharedInstance(context).sendErrorReport("Error reloading device location");
				VitalInformationUtils.addError("device location");
			}
		} else {
			VitalInformationUtils.addDone("device location");
		}
	}

	private static boolean checkDeviceLocation(Context context) {
		return QSessionManager.sharedInstance(context).getDeviceLocation() != null;
	}

	/**
	 * Starts the same GPSTracker call as the search-location check, so one run may start it twice
	 * when both locations are missing.
	 */
	private static boolean loadDeviceLocation(Context context) {
		boolean loading = false;
		if (context != null) {
			GPSTracker.sharedInstance(context).loadInitialLocation();
			loading = true;
		}
		return loading;
	}
}
