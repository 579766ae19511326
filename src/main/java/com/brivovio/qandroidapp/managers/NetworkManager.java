/*
 * Fetches and caches app-wide data over the network: the currency list, which is stored in the
 * session manager, and a car catalogue of makes, models and years held in memory for one language
 * at a time. Asynchronous loads go through JSONFetcher with callback blocks. The synchronous
 * helpers run an AsyncTask and block on get(). sharedFetcher hands out one shared instance, and
 * the loadingCurrencies flag stops a second currency load from starting until the running one
 * reports success or failure. The car list getters all read through getMakeAndModelInfoForCar,
 * which downloads only when the cache is empty or the device language has changed.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.blocks.CurrencyBlock;
import com.brivovio.qandroidapp.blocks.JSONBlock;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCurrency;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

	/**
	 * The single instance handed out by sharedFetcher, created lazily on its first call.
	 */
	private static NetworkManager sDataFetcher;
	/**
	 * Guards loadCurrencies: while it is true, a new call returns null without fetching. Every
	 * callback path and the no-fetch path set it back to false.
	 */
	private boolean loadingCurrencies = false;
	private Context context;
	/**
	 * The cached catalogue, keyed by make, then by model, then by year. The next field holds the
	 * language code it was fetched for, and a different device language forces a refetch.
	 */
	private JSONObject makeModelData;
	private String makeModelLang;

	/**
	 * Creates the instance on first use. A later context replaces the stored one only if the
	 * stored one is null, so normally the first context passed is kept.
	 */
	public static NetworkManager sharedFetcher(Context cntxt){
		if(sDataFetcher==null){
			sDataFetcher = new NetworkManager(cntxt);
		}
		if(sDataFetcher.context == null){
			sDataFetcher.context = cntxt;
		}
		return sDataFetcher;
	}

	public NetworkManager(Context cntxt){
		this.context = cntxt;
	}
	
	/**
	 * Does nothing and returns null while a load is running, and the block is not called then. If
	 * force is false and the session already holds a non-empty map, no request is sent,
	 * finishedLoadingCurrencies is called at once, and null is returned as well.
	 */
	public StringRequest loadCurrencies(boolean force, final CurrencyBlock block) {
		StringRequest request = null;
		if (!loadingCurrencies) {
			loadingCurrencies = true;
			QLog.i("Marketly", "Started loading currencies");
			String currencyUrlString = "http://cdn.marketplace.example/currency/get.json";
			final String errorString = "Error fetching currencies from url: " + currencyUrlString + " - ";

			JSONBlock jsonBlock = new JSONBlock() {
				@Override
				public void fetchedJSONObject(JSONObject fetchedJSONObject) {
					QLog.i("Marketly", "JsonBlock fetchedJSONObject");
					// A null response ends the load here with an error, because the finally below
					// only covers the parse path.
					if (fetchedJSONObject == null) {
						block.errorLoadingCurrency(errorString + " - Object was null");
						loadingCurrencies = false;
					} else {
						try {
							// getJSONArray throws when the "array" key is missing, so that case is
							// reported through the JSONException catch.
							JSONArray currencyList = fetchedJSONObject.getJSONArray("array");
							if (currencyList != null && currencyList.length() > 0) {

								// The extra slot leaves room for the derived XTM entry.
								HashMap<String, QCurrency> currencies = new HashMap<String, QCurrency>(currencyList.length()+1);
								for (int i = 0; i < currencyList.length(); i++) {
									JSONObject currencyObject = currencyList.getJSONObject(i);
									QCurrency c = new QCurrency(context, currencyObject);
									//Note: an extra XTM item will be added if the server's currency ISO code is IRR
									if(c.getNameShort().equalsIgnoreCase("IRR")){
										String currencyMark;
										if(Locale.getDefault().getLanguage().equalsIgnoreCase(BaseEnums.Language.persian.languageCode)){
											currencyMark = "تومان";
										}else{
											currencyMark = "Toman";
										}
										QCurrency cXTM = new QCurrency(currencyMark, "XTM", currencyMark, c.getCurrencyRate() / 10.0);
										currencies.put(cXTM.getNameShort(), cXTM);
									}
									currencies.put(c.getNameShort(),c);
								}
								// The session map is replaced only after every entry has been
								// built. An exception on any entry leaves the previous map in
								// place.
								QSessionManager.sharedInstance(context).setCurrencies(currencies);
								block.finishedLoadingCurrencies();
							} else {
								block.errorLoadingCurrency(errorString + " - Currency list was null");
							}

						} catch (JSONException e) {
							block.errorLoadingCurrency(errorString + e.getMessage());
						} catch (RuntimeException e){
							block.errorLoadingCurrency(errorString + e.getMessage());
						}finally{
							loadingCurrencies = false;
							QLog.i("Marketly", "Stopped loading currencies");
						}
					}
					super.fetchedJSONObject(fetchedJSONObject);
				}

				@Override
				public void errorFetchingJSON(VolleyError error) {
					QLog.i("Marketly", "JsonBlock errorFetchingJSON");
					loadingCurrencies = false;
					block.errorLoadingCurrency(errorString + error.getMessage());
				}
			};
			HashMap<String, QCurrency> currencies = QSessionManager.sharedInstance(context).getCurrencies();
			// A null or empty session map always triggers a fetch, whatever force says.
			if (force || (currencies == null || currencies.size() == 0)) {
				QLog.i("Marketly", "Send currencies fetch request to JSONFetcher");
				
				request = JSONFetcher.sharedInstance(context).getJSONFromUrl(currencyUrlString, "CURRENIES", jsonBlock);
			}else{
				loadingCurrencies = false;
				block.finishedLoadingCurrencies();
			}
		}
		return request;
	}

	/**
	 * Returns the XTM entry from the session currencies, or null when the map or the entry is
	 * missing, and each miss is sent as an error report. The locale's currency, with en-US as the
	 * fallback when Currency.getInstance rejects the locale, appears only in the report text.
	 */
	public QCurrency getCurrencyForCurrentLocale(Context context) {

		Locale locale = Locale.getDefault();
		Currency currency;
		try {
			currency = Currency.getInstance(locale);
		} catch (IllegalArgumentException e) {
			currency = Currency.getInstance(new Locale("en", "US"));
		}
		QCurrency c;
		HashMap<String, QCurrency> currencies = QSessionManager.sharedInstance(context).getCurrencies();
		if (currencies == null) {
			getAnalytics().sendErrorReport("Error. Session currecies was null");
			c = null;
		} else {
			c = currencies.get("XTM");
			if (c == null) {
				getAnalytics().sendErrorReport("unable to load currency for key " + currency.toString());
			}
		}
		return c;
	}

	private QAnalytics getAnalytics(){
		return QAnalytics.sharedInstance(context);
	}

	/**
	 * First cancels any pending background catalogue request, so it cannot overwrite the data
	 * returned here. When the cache is empty or holds another language, it downloads the Persian
	 * or default file synchronously, blocking the caller, and network or JSON errors propagate.
	 * With a null context the download is skipped, an error is reported, and the current cache,
	 * possibly null, is returned.
	 */
	public JSONObject getMakeAndModelInfoForCar(Context context) throws Exception{
		final String localeLang = Locale.getDefault().getLanguage();

		JSONFetcher.sharedInstance(context).cancelRequestsWithTag("CAR_MAKE_MODEL_INFO");

		if(makeModelData ==null || !localeLang.equalsIgnoreCase(makeModelLang)){
			String urlString = "http://www.marketplace.example/vehicles/features.json";
			if(localeLang.equalsIgnoreCase(BaseEnums.Language.persian.languageCode)){
				urlString = "http://www.marketplace.example/vehicles/features.fa.json";
			}
			if(context !=null) {
				String dataString = NetworkManager.sharedFetcher(context).getDataSynchronus(urlString);
				makeModelData = new JSONObject(dataString);
				// The language is recorded only after the JSON has parsed, so a failed parse
				// leaves the previous data and language pair unchanged.
				makeModelLang = localeLang;
			}else{
				getAnalytics().sendErrorReport("Had null context for car make and models. Stacktrace: " + Utils.getStackTraceString());
			}
		}
		return makeModelData;
	}

	/**
	 * Starts the same download in the background under the tag that getMakeAndModelInfoForCar
	 * cancels. On success it replaces the cache and its language; on failure it only reports the
	 * error. Nothing is sent when the cache already matches the current language, which is
	 * captured at call time.
	 */
	public void loadMakeAndModelInfoForCar(Context context){
		final String localeLang = Locale.getDefault().getLanguage();
		if(makeModelData ==null || !localeLang.equalsIgnoreCase(makeModelLang)){
			String urlString = "http://www.marketplace.example/vehicles/features.json";
			if(localeLang.equalsIgnoreCase(BaseEnums.Language.persian.languageCode)){
				urlString = "http://www.marketplace.example/vehicles/features.fa.json";
			}
			JSONFetcher.sharedInstance(context).getJSONFromUrl(urlString, "CAR_MAKE_MODEL_INFO", new JSONBlock() {
				@Override
				public void errorFetchingJSON(VolleyError error) {
					getAnalytics().sendErrorReport(error);
				}

				@Override
				public void fetchedJSONObject(JSONObject fetchedJSONObject) {
					makeModelData = fetchedJSONObject;
					makeModelLang = localeLang;
					super.fetchedJSONObject(fetchedJSONObject);
				}
			});
		}
	}

	/**
	 * Returns the catalogue's top-level keys as makes. Any exception, including a failed download
	 * or a null catalogue, yields null.
	 */
	public List<String> getCarMakes(Context context){

		try {
			List<String> list = new ArrayList<>();
			JSONObject makesJsonObject = getMakeAndModelInfoForCar(context);
			Iterator<String> keys = makesJsonObject.keys();

			while( keys.hasNext() ){
				String key = keys.next();
				list.add(key);
			}
			return list;
		}catch (Exception ignore){
			return null;
		}
	}
	/**
	 * An unknown make makes getJSONObject throw, so the caller gets null instead of an empty list.
	 */
	public List<String> getCarModels(Context context, String make){
		try {
			JSONObject makesJsonObject = getMakeAndModelInfoForCar(context);
			JSONObject modelsJsonObject = makesJsonObject.getJSONObject(make);
			List<String> list = new ArrayList<>();
			Iterator<String> keys = modelsJsonObject.keys();

			while( keys.hasNext() ){
				String key = keys.next();
				list.add(key);
			}
			return list;
		}catch (Exception ignore){
			return null;
		}
	}

	/**
	 * The years are the keys under make and then model. A missing make or model yields null.
	 */
	public List<String> getCarModelsYears(Context context, String make, String model){
		try {
			JSONObject makesJsonObject = getMakeAndModelInfoForCar(context);
			JSONObject modelsJsonObject = makesJsonObject.getJSONObject(make);
			JSONObject modelsYearsJsonObject =  modelsJsonObject.getJSONObject(model);
			List<String> list = new ArrayList<>();
			Iterator<String> keys = modelsYearsJsonObject.keys();

			while( keys.hasNext() ){
				String key = keys.next();
				list.add(key);
			}
			return list;
		}catch (Exception ignore){
			return null;
		}
	}

	/**
	 * Runs the GET in SyncronusDataFetcher and waits on get(), so the calling thread blocks until
	 * the response body string is ready.
	 */
	public String getDataSynchronus(String url) throws InterruptedException, ExecutionException {
		return new SyncronusDataFetcher().execute(url).get();
	}

	/**
	 * Same blocking pattern, but sends postObject through DataPoster.
	 */
	public String getDataSynchronus(String url, String postObject) throws InterruptedException, ExecutionException {
		return new DataPoster().execute(url, postObject).get();
	}

	/**
	 * Runs on the thread-pool executor and waits for the task's integer result. Returns -1 after
	 * reporting the error when the task cannot be created, fails or is interrupted.
	 */
	public int sendContactMessage(String url, String jsonData) {
		NetworkTask task;
		int response = -1;
		try {
			task = new NetworkTask(context, url, jsonData);
			response = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
		} catch (Exception e) {
			getAnalytics().sendErrorReport(e);
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Returns -1 for a null url without running anything. Otherwise it runs on the default
	 * executor, waits, and lets failures propagate.
	 */
	public int networkTask(String url) throws InterruptedException, ExecutionException {
		if (url != null) {
			return new NetworkTask(context, url).execute().get();

		}
		return -1;
	}

}
