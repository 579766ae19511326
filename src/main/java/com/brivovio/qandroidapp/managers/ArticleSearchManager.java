/*
 * Runs a paged article search for one department and hands the parsed offers to an
 * ArticleSearchBlock. sendSearchRequest checks and sets the working flag, then queues work on the
 * generic pool of AssyncTaskQueueManager. That work posts the criteria as JSON, keeps the returned
 * hit IDs in mProductIDs, and then fetches offer details for one page of IDs at a time. Each stage
 * queues the next one on the pool, and each end path calls the block and clears working. The
 * criteria, offset and cached ID list are shared by the caller's thread, pool threads and network
 * callbacks.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brivovio.qandroidapp.AppConstant;
import com.brivovio.qandroidapp.GPSTracker;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.QTimer;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.blocks.ArticleSearchBlock;
import com.brivovio.qandroidapp.blocks.JSONBlock;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.QSearchLocation;
import com.brivovio.qandroidapp.searchobjects.QOffer;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleSearchManager
{
    /**
     * Timer split at each stage of one search and stopped when a page is delivered or the search
     * is cancelled.
     */
    private final QTimer searchTimer = new QTimer("ArticleSearchManager");
    private Context context;
    /**
     * Read once in the constructor and never changed. It selects both the search path and the base
     * URL used to list offers.
     */
    private BaseEnums.Department departmentToSearch;

    // Search criteria
    private String title;
    /**
     * A null value or All for advertiser, condition and type means the filter is left out of the
     * request body.
     */
    private BaseEnums.Advertiser advertiser;
    private BaseEnums.Condition condition;
    private BaseEnums.OfferType type;
    private QCategory category;
    private QSearchLocation location;
    /**
     * A null price, or one equal to ARTICLE_SEARCH_BASE_PRICE (-1), is not sent as a bound.
     */
    private Double maxPrice;
    private Double minPrice;
    /**
     * Index into mProductIDs where the next page starts. getUrlString moves it forward past each
     * page it builds.
     */
    private int offset;
    /**
     * Number of IDs requested per details page. If it is 0, sendSearchRequest stops at once with
     * AS_ALL_PRODUCTS_LOADED.
     */
    private int size;
    private BaseEnums.Sort sort;
    private boolean mustHaveImages;
    private String email;

    /**
     * Set while a search chain is running. It makes a second sendSearchRequest report
     * AS_ALREADY_WORKING. Every path that ends the chain resets it.
     */
    private boolean working;
    /**
     * Hit IDs from the first search response, or IDs set through setOfferIds. While non-null,
     * later searches skip the server query and only page through this list.
     */
    private List<String> mProductIDs;

    /**
     * When true, the request body omits category and geoFence and relies on email instead.
     */
    private boolean isUserAdsSearch;

    public static final BaseEnums.Advertiser ARTICLE_SEARCH_BASE_ADVERTISER = null;
    public static final BaseEnums.Condition ARTICLE_SEARCH_BASE_CONDITION = null;
    public static final BaseEnums.OfferType ARTICLE_SEARCH_BASE_OFFERTYPE = null;
    /**
     * Sentinel for "no price bound". A Double bound is unboxed and compared numerically against
     * it.
     */
    public static final int ARTICLE_SEARCH_BASE_PRICE = -1;
    /**
     * Number of hits asked from the search endpoint. This differs from the page size used to fetch
     * details.
     */
    public static final int ARTICLE_SEARCH_BASE_COUNT = 1000;
    public static final int ARTICLE_SEARCH_BASE_FACET_COUNT = 50;
    public static final int ARTICLE_SEARCH_BASE_OFFSET = 0;
    /**
     * Default page size: 30 IDs per details request.
     */
    public static final int ARTICLE_SEARCH_BASE_SIZE = 30;

    public ArticleSearchManager(Context context)
    {
        this.context = context;
        // clearSearch runs before departmentToSearch is set. It only needs context, which has
        // already been assigned.
        this.clearSearch();
        departmentToSearch = sessionManager().getCurrentDepartment(context);
    }

    QSessionManager sessionManager()
    {
        return QSessionManager.sharedInstance(context);
    }

    /**
     * Resets every criterion to its default and offset to 0. Category and location are taken again
     * from the session. mProductIDs and sort are left as they are, so cached IDs keep being paged
     * until clearOfferIds is called.
     */
    public void clearSearch()
    {
        title = "";
        advertiser = ARTICLE_SEARCH_BASE_ADVERTISER;
        condition = ARTICLE_SEARCH_BASE_CONDITION;
        type = ARTICLE_SEARCH_BASE_OFFERTYPE;
        category = QSessionManager.sharedInstance(context).getCurrentCategory();
        maxPrice = null;
        minPrice = null;
        offset = ARTICLE_SEARCH_BASE_OFFSET;
        size = ARTICLE_SEARCH_BASE_SIZE;
        // Only the bounded form of the session's search location is kept. If it is null, the
        // queued runnable later falls back to the GPS base location.
        location = sessionManager().getSearchLocation().getBoundedLocation();
        email = null;
        isUserAdsSearch = false;
    }

    public void cancelSearch()
    {
        // Both the search POST and the details GET use the "ARTICLE_SEARCH" tag, so either can be
        // cancelled. Runnables already queued on the pool are not removed and still run.
        JSONFetcher.sharedInstance(context).cancelRequestsWithTag("ARTICLE_SEARCH");
        working = false;
        searchTimer.stop();
    }

    /**
     * The block's searchStopped gets one of the ArticleSearchBlock result codes.
     */
    public void sendSearchRequest(final ArticleSearchBlock block)
    {
        // Guard order matters: a running search is reported before an empty page size. working is
        // set only after both checks pass.
        if (working)
        {
            block.searchStopped(ArticleSearchBlock.AS_ALREADY_WORKING);
            return;
        }
        if (size == 0)
        {
            block.searchStopped(ArticleSearchBlock.AS_ALL_PRODUCTS_LOADED);
            return;
        }
        working = true;

        searchTimer.startTiming();

        if (category == null)
        {
            // A null category falls back to the session's current one. If that is also null, the
            // search ends with AS_ERROR and an error report.
            category = sessionManager().getCurrentCategory();
        }

        if (category == null)
        {
            working = false;
            block.searchStopped(ArticleSearchBlock.AS_ERROR);
            getAnalytics().sendErrorReport("Tried to search when category was null");
            return;
        }

        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                searchTimer.splitTimer("sendSearchRequest Runnable");
                // The location is resolved on a pool thread because GPSTracker may need to look up
                // the position. Only a missing location is replaced.
                if (location == null)
                {
                    QLocation loc = GPSTracker.sharedInstance(context).getBaseLocation();
                    location = new QSearchLocation(loc);
                }

                sendNewSearchRequest(block);
            }
        };

        AssyncTaskQueueManager.queue(r);
    }

    /**
     * Chooses between paging cached IDs and a fresh server search. A JSONException from building
     * the body ends the chain with AS_ERROR.
     */
    private void sendNewSearchRequest(ArticleSearchBlock  block)
    {
        try
        {
            if (mProductIDs != null)
            {
                searchTimer.splitTimer("sendNewSearchRequest");
                fetchProductsFromIdArray(mProductIDs, block);
            }
            else
            {
                String searchPath = null;
                // An unlisted department leaves searchPath null. That null is passed on to the
                // request unchanged.
                switch (departmentToSearch)
                {
                    case Classified:
                        searchPath = AppConstant.ARTICLE_CLASSIFIED_SEARCH_QUERY_PATH_v1_0;
                        break;
                    case Vehicle:
                        searchPath = AppConstant.ARTICLE_VEHICLE_SEARCH_QUERY_PATH_v1_0;
                        break;
                    case Realestate:
                        searchPath = AppConstant.ARTICLE_REALESTATE_SEARCH_QUERY_PATH_v1_0;
                        break;
                    default:
                        break;
                }
                sendSearchRequest(searchPath, makeSearchRequestData(), block);
            }
        }
        catch (JSONException e)
        {
            getAnalytics().sendErrorReport(e);
            working = false;
            block.searchStopped(ArticleSearchBlock.AS_ERROR);
        }
    }

    private QAnalytics getAnalytics()
    {
        return QAnalytics.sharedInstance(context);
    }

    /**
     * Builds the POST body. In a normal search, the geoFence holds the corners of the location's
     * bounding box, or its default box. Tri-state filters are sent only when a specific value is
     * chosen, for example Condition.Used sends used=true and Condition.All sends nothing.
     */
    private JSONObject makeSearchRequestData() throws
            JSONException
    {
        JSONObject searchData = new JSONObject();

        if (!isUserAdsSearch)
        {
            searchData.put("category", category.getCategoryID());

            JSONObject geoFence = new JSONObject();
            LatLngBounds bounds = location.getBoundingBoxOrDefault();
            geoFence.put("northEastLat", bounds.northeast.latitude);
            geoFence.put("northEastLng", bounds.northeast.longitude);
            geoFence.put("southWestLat", bounds.southwest.latitude);
            geoFence.put("southWestLng", bounds.southwest.longitude);
            searchData.put("geoFence", geoFence);
        }

        if (title != null && !title.isEmpty())
            searchData.put("title", title);
        if (advertiser != null && advertiser != BaseEnums.Advertiser.All)
            searchData.put("business", advertiser == BaseEnums.Advertiser.Business);

        if (type != null && type != BaseEnums.OfferType.All)
            searchData.put("type", type.stringCode);

        if (condition != null && condition != BaseEnums.Condition.All)
            searchData.put("used", condition == BaseEnums.Condition.Used);

        // sort has no default set in clearSearch, so a caller must call setSort before the first
        // search.
        searchData.put("sortOffersBy", sort.stringValue);
        searchData.put("mustHaveImages", mustHaveImages);
        searchData.put("resultCount", ARTICLE_SEARCH_BASE_COUNT);
        searchData.put("facetCount", ARTICLE_SEARCH_BASE_FACET_COUNT);

        if (maxPrice != null && maxPrice != ARTICLE_SEARCH_BASE_PRICE)
            searchData.put("priceMax", maxPrice);
        if (minPrice != null && minPrice != ARTICLE_SEARCH_BASE_PRICE)
            searchData.put("priceMin", minPrice);

        if (email != null)
            searchData.put("email", email);

        return searchData;
    }

    /**
     * Logs analytics for the search first, then posts the body. The response reaches
     * processProductIdsJSONString through the JSONBlock.
     */
    private void sendSearchRequest(String url, JSONObject searchData, final ArticleSearchBlock block)
    {
        searchTimer.splitTimer("sendSearchRequest");

        // Runs while offset is still at the page start, so a first search and a continued one
        // report different events.
        reportSearchToGoogle();

        JSONBlock jsonBlock = getResultJsonBlock(block);
        JSONFetcher.sharedInstance(context).getJSONFromUrlWithJsonArray(url, searchData,"ARTICLE_SEARCH", jsonBlock);
    }

    private JSONBlock getResultJsonBlock(final ArticleSearchBlock block)
    {
        return new JSONBlock()
        {
            @Override
            public void fetchedJSONObject(JSONObject fetchedJSONObject)
            {
                processProductIdsJSONString(fetchedJSONObject, block);
            }

            @Override
            public void errorFetchingJSON(VolleyError error)
            {
                // Builds the log text from the error message and, if present, the raw response
                // body decoded with the platform's default charset. It then ends the chain with
                // AS_ERROR.
                searchTimer.splitTimer("Error for search");
                String string = "";
                if (error != null)
                {
                    error.printStackTrace();

                    string = string + error.getMessage();
                    if (error.networkResponse != null && error.networkResponse.data != null)
                    {
                        string = string + " - " + new String(error.networkResponse.data) + " - ";
                    }
                    QLog.w("AdsApp", string + error.getMessage());
                }
                working = false;
                block.searchStopped(ArticleSearchBlock.AS_ERROR);
            }
        };
    }

    /**
     * Parsing is moved off the callback thread. The "hits" array is copied as strings into a new
     * list, which replaces mProductIDs before the first page is fetched. A missing "hits" key
     * gives AS_ERROR.
     */
    private void processProductIdsJSONString(final JSONObject fetchedJSONObject, final ArticleSearchBlock block)
    {
        searchTimer.splitTimer("didFetchJSONString");
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                searchTimer.splitTimer("didFetchJSONString Runnable");
                try
                {
                    List<String> productIDs = new ArrayList<>();
                    JSONArray idArray = fetchedJSONObject.getJSONArray("hits");
                    for (int i = 0; i < idArray.length(); i++)
                    {
                        productIDs.add(idArray.getString(i));
                    }

                    // Storing the IDs here is what lets later sendSearchRequest calls page through
                    // them without searching again.
                    mProductIDs = productIDs;

                    fetchProductsFromIdArray(mProductIDs, block);
                }
                catch (JSONException e)
                {
                    getAnalytics().sendErrorReport(e);
                    block.searchStopped(ArticleSearchBlock.AS_ERROR);
                    working = false;
                }
            }
        };

        AssyncTaskQueueManager.queue(r);
    }

    /**
     * Fetches one page of offer details for the IDs between offset and offset plus size. block may
     * be null here, so every callback is guarded.
     */
    private void fetchProductsFromIdArray(final List<String> productIDs, final ArticleSearchBlock block)
    {
        // An empty list reports no products found, but the runnable is still queued and then also
        // reports all products loaded.
        if (productIDs.size() == 0 && block != null) block.searchStopped(ArticleSearchBlock.AS_NO_PRODUCTS_FOUND);

        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                searchTimer.splitTimer("manageServerResponce");
                // Reaching the end of the list reports all products loaded; then getUrlString finds
                // no ids, returns null and reports it again.
                if (offset == productIDs.size())
                {
                    if (block != null) block.searchStopped(ArticleSearchBlock.AS_ALL_PRODUCTS_LOADED);
                    working = false;
                }

                // getUrlString also advances offset. Calling it after the end check means that
                // check sees the offset of the page about to be built.
                String urlString = getUrlString(productIDs);

                // Start time of the details request, used by fetchTook to measure download time
                // and speed.
                final long time = System.currentTimeMillis();

                if (urlString == null)
                {
                    if (block != null) block.searchStopped(ArticleSearchBlock.AS_ALL_PRODUCTS_LOADED);
                    working = false;
                }
                else
                {
                    try
                    {
                        // The trailing true is passed through to JSONFetcher unchanged. A
                        // successful fetch is delivered as a raw string, not a parsed object.
                        JSONFetcher.sharedInstance(context).getJSONFromUrl(urlString, "ARTICLE_SEARCH", new JSONBlock()
                        {
                            @Override
                            public void errorFetchingJSON(VolleyError error)
                            {
                                working = false;
                                QLog.e("AdsApp", "Error: " + error.getMessage() + "\n\tat " + Utils.getLineInfo());
                                if (block != null)
                                    block.searchStopped(ArticleSearchBlock.AS_ERROR);
                            }

                            @Override
                            public void fetchedJSONString(final String fetchedJSONString)
                            {
                                // Parsing is queued before the speed is measured, so the timing
                                // report does not delay delivery.
                                processProductDataResponce(fetchedJSONString, block);
                                try
                                {
                                    fetchTook(System.currentTimeMillis() - time, fetchedJSONString.getBytes("UTF-8").length);
                                }
                                catch (UnsupportedEncodingException e)
                                {
                                    QLog.e("AdsApp", "Error getting bytes for string in lenght of request. String: " + fetchedJSONString);
                                }
                            }
                        }, true);
                    }
                    catch (Exception e)
                    {
                        QAnalytics.sharedInstance(context).sendErrorReport(e);

                        if (block != null)
                            block.searchStopped(ArticleSearchBlock.AS_ERROR);
                        working = false;
                    }
                }
            }
        };

        AssyncTaskQueueManager.queue(r);
    }

    /**
     * Turns the JSON array text into QOffer objects on a pool thread, using the department chosen
     * in the constructor. The list is then delivered to block.fetchedAllProducts.
     */
    protected void processProductDataResponce(final String fetchedJSONString, final ArticleSearchBlock block)
    {
        searchTimer.splitTimer("processDataResponce");
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                searchTimer.splitTimer("processDataResponce Runnable");
                // A null or empty body is reported and working is cleared, but there is no return,
                // so the parse below still runs on it.
                if (fetchedJSONString == null || fetchedJSONString.isEmpty())
                {
                    getAnalytics().sendErrorReport("WTF!!!: " + fetchedJSONString + Utils.getStackTraceString());
                    working = false;
                }

                try
                {
                    JSONArray array = new JSONArray(fetchedJSONString);
                    List<QOffer> products = new ArrayList<>(array.length());

                    for (int i = 0, length = array.length(); i < length; i++)
                    {
                        JSONObject o = array.getJSONObject(i);
                        products.add(QOffer.fromJSON(context, departmentToSearch, o));
                    }

                    // A short page marks the end of the results. For example, with size 30 and 15
                    // offers returned, AS_ALL_PRODUCTS_LOADED is sent and then the 15 offers are
                    // still delivered.
                    if (products.size() < getSize())
                        block.searchStopped(ArticleSearchBlock.AS_ALL_PRODUCTS_LOADED);

                    block.fetchedAllProducts(products);

                    searchTimer.stop();
                    working = false;
                }
                catch (JSONException e)
                {
                    getAnalytics().sendErrorReport(e);
                    block.searchStopped(ArticleSearchBlock.AS_ERROR);
                    working = false;
                }
            }
        };

        AssyncTaskQueueManager.queue(r);
    }

    /**
     * Converts bytes and milliseconds into kB/s. For example, 2048 bytes in 500 ms is 0.5 s, which
     * gives 4096 bytes/s and "4.00" kB/s. A zero duration divides by 0.0 and gives infinity or NaN
     * instead of throwing. This format uses the default locale's separators.
     */
    private void fetchTook(long time, int size)
    {
        DecimalFormat df = new DecimalFormat("#0.00");
        double timeInSeconds = time / 1000.0;
        double kiloBytePerSecond = (size / timeInSeconds) / 1024.0;
        String speedString = df.format(kiloBytePerSecond);
        String dataSizeString = Utils.formatBytes(size);
        sendTrackingToAnalytics(dataSizeString, time, speedString);
    }

    private void sendTrackingToAnalytics(String dataSizeString, long time, String speedString)
    {
        String anaCategory = "search_article";
        String departmentString = context.getString(R.string.classified);
        String anaVariable = "article_fetched_" + departmentString + " - " + category.toString();
        // Locale.US makes the seconds use a dot as the decimal separator on every device. The
        // speed string from fetchTook has no such fixed locale.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        String secondTimeString = df.format(time / 1000.0);
        String anaLabel = dataSizeString + " in " + secondTimeString + "s, speed: " + speedString + "kB/s";
        getAnalytics().reportTiming(anaCategory, time, anaVariable, anaLabel);
    }

    /**
     * Appends "&id=" for each ID in the current page and moves offset to the page end. For
     * example, with 45 IDs and size 30, the first call adds indices 0–29 and sets offset to 30,
     * and the next adds 30–44 and sets it to 45. It returns null for an unlisted department or
     * when no ID was added.
     */
    private String getUrlString(List<String> productIDs)
    {
        StringBuilder urlStringBuilder = new StringBuilder();
        String baseURL = null;
        switch (departmentToSearch)
        {
            case Classified:
                baseURL = "http://www.market.example/v1/classified/list?";
                break;
            case Vehicle:
                baseURL = "http://www.market.example/v1/vehicle/list?";
                break;
            case Realestate:
                baseURL = "http://www.market.example/v1/realestate/list?";
                break;
            default:
                break;
        }
        String urlString;
        if (baseURL == null)
        {
            QLog.e("AdsApp", "Error getting data url from department: " + departmentToSearch.topLevelCategory);
            urlString = null;
        }
        else
        {
            urlStringBuilder.append(baseURL);
            // Math.min clamps the last page to the list length, so a short final page does not
            // index past the end.
            int lastIdPosition = Math.min(offset + size, productIDs.size());
            for (int i = offset; i < lastIdPosition; i++)
            {
                urlStringBuilder.append("&id=").append(productIDs.get(i));
            }
            // The next page starts after the ids included here
            offset = lastIdPosition;

            urlString = urlStringBuilder.toString();
            // If the built string equals the base URL, no IDs were appended. The page is then
            // treated as empty and null is returned.
            if (urlString.equalsIgnoreCase(baseURL))
                urlString = null;
        }
        return urlString;
    }

    private void reportSearchToGoogle()
    {
        // offset 0 means the first page of a search. Only then are category and text events sent;
        // later pages send one continuation event with the page size and position.
        if (offset == 0)
        {
            // A category whose ID is exactly two characters long is not reported.
            if (category != null && category.getCategoryID().length() != 2)
            {
                getAnalytics().reportEvent("search", "searchedInCategory", category.toString());
            }

            if (!title.trim().equalsIgnoreCase(""))
            {
                getAnalytics().reportEvent("search", "searchedForText", title);
            }
        }
        else
        {
            getAnalytics().reportEvent("search", "continuedSearch", "Requested " + size + " more at " + offset);
        }
    }

    public String getQuery()
    {
        return title;
    }

    public void setQuery(String query)
    {
        this.title = query;
    }

    public BaseEnums.Advertiser getAdvertiser()
    {
        return advertiser;
    }

    public void setAdvertiser(BaseEnums.Advertiser advertiser)
    {
        this.advertiser = advertiser;
    }

    public BaseEnums.Condition getCondition()
    {
        return condition;
    }

    public void setCondition(BaseEnums.Condition condition)
    {
        this.condition = condition;
    }

    public BaseEnums.OfferType getType()
    {
        return type;
    }

    public void setType(BaseEnums.OfferType type)
    {
        this.type = type;
    }

    public QCategory getCategory()
    {
        return category;
    }

    public void setCategory(QCategory category)
    {
        this.category = category;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * A size of 0 makes every later sendSearchRequest stop at once with AS_ALL_PRODUCTS_LOADED.
     */
    public void setSize(int size)
    {
        this.size = size;
    }

    public Double getMaxPrice()
    {
        return maxPrice;
    }

    public void setMaxPrice(Double maxPrice)
    {
        this.maxPrice = maxPrice;
    }

    public void setMinPrice(Double price)
    {
        minPrice = price;
    }

    public void setSort(BaseEnums.Sort newSort)
    {
        sort = newSort;
    }

    /**
     * Setting null here makes the next search fall back to the GPS base location.
     */
    public void setLocation(QSearchLocation searchLocation)
    {
        location = searchLocation;
    }

    public boolean isWorking()
    {
        return working;
    }

    public void setMustHaveImages(boolean value)
    {
        mustHaveImages = value;
    }

    public boolean getMustHaveImages()
    {
        return mustHaveImages;
    }

    /**
     * Clears all criteria first, so an email search uses no title, price or other filters. It also
     * resets offset to 0.
     */
    public void setUserMailSearch(String email)
    {
        clearSearch();
        isUserAdsSearch = true;
        this.email = email;
    }

    /**
     * Only turns off email mode. The other criteria and offset stay as they were.
     */
    public void resetUserEmailSearch()
    {
        isUserAdsSearch = false;
        email = null;
    }

    /**
     * Preset IDs bypass the server search. The next sendSearchRequest pages through this list
     * starting at the current offset.
     */
    public void setOfferIds(List<String> offerIds)
    {
        mProductIDs = offerIds;
    }

    /**
     * After this, the next search queries the server again and replaces mProductIDs with the new
     * hits.
     */
    public void clearOfferIds()
    {
        mProductIDs = null;
    }
}
