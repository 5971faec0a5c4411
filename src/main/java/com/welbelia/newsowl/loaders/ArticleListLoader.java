/*
 * Loads the article list for the current category from a local database on a background thread,
 * and syncs new articles from a JSON web API into that database. loadLatestArticles and
 * loadNextArticles build a query URL and queue a Volley request. On a response, a new thread
 * writes the batch in one transaction and tags each article with batch and per-category id ranges
 * and sync-on-focus flags that mark gaps. It then refreshes the cached latest ids and, when asked,
 * calls forceLoad so loadInBackground reads the cursor again. One-shot flags set by loadCategory,
 * loadLatestWithProgress and loadLatestWithToast travel into the next LoaderResult and are then
 * cleared, and a sync request is ignored while syncInProgress is set.
 */
package com.welbelia.newsowl.loaders;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.welbelia.newsowl.data.Article;
import com.welbelia.newsowl.data.ArticlesDbOps;
import com.welbelia.newsowl.utilities.AppController;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListLoader extends AsyncTaskLoader<LoaderResult> {

    private final String LOG_TAG = ArticleListLoader.class.getSimpleName();
    /**
     * Base endpoint; the sync methods append lastId or startId, limit and an optional Category
     * query parameter.
     */
    private final String serverUrl = "http://articles-backend.example/backend/api/v1/getArticles.php";

    private Cursor mArticlesCursor = null;
    private ArticlesDbOps mDbOps;

    /**
     * Cached highest article id in the database; it is refreshed after each sync and reset to 0 by
     * deleteAllArticles.
     */
    private Integer latestArticleId = 0;
    /**
     * Cached latest per-category ids, where category n is stored at index n-1.
     */
    private Integer[] mLatestCategoryArticleId;

    /**
     * Set when a sync starts and cleared after its database write or on a network error; onReset
     * also checks it before closing the database.
     */
    private boolean syncInProgress = false;
    /**
     * Set by loadCategory and delivered once as isCategoryReload.
     */
    private boolean categorySyncPending = false;
    /**
     * Set by loadLatestWithProgress; it makes the next latest sync send lastId=0 and is delivered
     * once in a result.
     */
    private boolean removeProgressWindow = false;
    /**
     * Set by loadLatestWithToast; it is cleared either by an empty sync response, which broadcasts
     * "No New Articles", or by delivery in a result.
     */
    private boolean displayToastAfterSync = false;

    /**
     * Server Category values are expected to range from 1 to 7, because they index the
     * per-category arrays at category-1.
     */
    private final Integer mCategoryCount = 7;
    /**
     * 0 means all categories; any other value filters both the database query and the sync URLs.
     */
    private Integer mCategoryId = 0;

    /**
     * Opens the database once and keeps it open until onReset; it also seeds the id caches used to
     * build sync URLs and detect holes.
     */
    public ArticleListLoader(Context context) {
        super(context);

        mDbOps = new ArticlesDbOps(getContext());
        mDbOps.open();

        latestArticleId = mDbOps.getLatestArticleId();
        mLatestCategoryArticleId = mDbOps.getLatestCategoryArticleIds();

    }

    @Override
    protected void onStartLoading() {
        // A fresh load is forced on every start, so a cached result is never reused.
        forceLoad();
    }

    @Override
    public LoaderResult loadInBackground() {
        // Reads the rows for mCategoryId, where 0 selects all articles.
        mArticlesCursor = mDbOps.getAllArticles(mCategoryId);
        Log.v(LOG_TAG, "Return from Loader Async Task");

        LoaderResult result = new LoaderResult();

        // Only one flag is delivered per result, in the priority order category reload, progress
        // window, toast; any others stay set for a later load. For example, with a category reload
        // and a toast both pending, this result carries only isCategoryReload.
        if (categorySyncPending){
            result.isCategoryReload = true;
            categorySyncPending = false;
        } else if (removeProgressWindow){
            result.removeProgressWindow = true;
            removeProgressWindow = false;
        } else if (displayToastAfterSync){
            result.displayToastAfterSync = true;
            displayToastAfterSync = false;
        }

        result.data = mArticlesCursor;
        result.articleCount = mArticlesCursor.getCount();

        // highestArticleId is read from column 0 of the first row, and an empty cursor gives 0.
        if (mArticlesCursor.getCount() != 0){
            mArticlesCursor.moveToFirst();
            result.highestArticleId = mArticlesCursor.getInt(0);
        } else {
            result.highestArticleId = 0;
        }

        return result;
    }

    @Override
    public void deliverResult(LoaderResult data) {
        super.deliverResult(data);
    }


    @Override
    protected void onReset() {
        // a running sync worker still uses the database
        if (!syncInProgress) {
            mDbOps.close();
            mDbOps = null;
        }
        super.onReset();
    }

    /**
     * Starts a sync that also refreshes the list when it finishes.
     */
    public void loadLatestArticles(){
        loadLatestArticles(true);
    }

    /**
     * The check and set of syncInProgress let one sync run at a time; any further call during a
     * sync is dropped, not queued.
     */
    public void loadLatestArticles(boolean updateUi) {
        if (syncInProgress) {
            return;
        } else {
            syncInProgress = true;
        }

        // Example: with latest id 120 and category 3, the request is
        // "...?lastId=120&limit=5&Category=3".
        String urlJsonArray = serverUrl + "?lastId=" + latestArticleId + "&limit=5";

        // A pending progress-window flag sends lastId=0 in place of the cached latest id.
        if (removeProgressWindow){
            urlJsonArray = serverUrl + "?lastId=" + 0 + "&limit=5";
        }

        // if Category is specified, send it to query
        if (mCategoryId != 0) {
            urlJsonArray = urlJsonArray + "&Category=" + mCategoryId;
        }

        Log.v(LOG_TAG, "Calling URL : " + urlJsonArray);

        JsonArrayRequest req = new JsonArrayRequest(
                urlJsonArray,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        final JSONArray jsonResponse = response;
                        // The JSON parsing and database writes run on a new thread, not on the
                        // Volley response callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(LOG_TAG, jsonResponse.toString());
                                Log.d(LOG_TAG, "" + jsonResponse.length());

                                try {

                                    // For an empty array, the later getJSONObject(0) throws
                                    // JSONException, so nothing is written; the finally block and
                                    // the id refresh still run.
                                    if (jsonResponse.length() == 0 && displayToastAfterSync){
                                        displayToastAfterSync = false;
                                        Intent messageIntent = new Intent("serverError");
                                        messageIntent.putExtra("message", "No New Articles");
                                        sendLocalBroadcast(messageIntent);
                                    }

                                    // The transaction is opened before parsing, so a missing JSON
                                    // field rolls back the whole batch and no partial write is
                                    // kept.
                                    mDbOps.beginTransaction();
                                    // The first element is read as the highest id and the last as
                                    // the lowest; for a batch 130..126 that gives 130 and 126.
                                    int highestArticleId = jsonResponse.getJSONObject(0).getInt("welbeliaID");
                                    int lowestArticleId = jsonResponse.getJSONObject(jsonResponse.length()-1).getInt("welbeliaID");
                                    boolean holesPresent = false;
                                    Log.v(LOG_TAG, "Batch highest id : " + highestArticleId +
                                            ", lowest Id : " + lowestArticleId + " DB Latest ID : " + String.valueOf(latestArticleId));
                                    // Example: cached latest 120 and batch lowest 126 means ids
                                    // 121 to 125 are missing, so holesPresent is true; a lowest of
                                    // 121 would leave it false.
                                    if (lowestArticleId > latestArticleId+1){
                                        holesPresent = true;
                                    }

                                    // finding the category wise lowest & highest articleid and holes
                                    // jsonResponse is the latest article set
                                    int[] categoryHighestArticleId = new int[mCategoryCount];
                                    // -1 marks a category that has no valid article in this batch.
                                    Arrays.fill(categoryHighestArticleId, -1);
                                    int[] categoryLowestArticleId = new int[mCategoryCount];
                                    Arrays.fill(categoryLowestArticleId, -1);
                                    boolean[] categoryHolesPresent = new boolean[mCategoryCount];
                                    // First pass: collects the lowest and highest CategoryID of
                                    // each category among valid items; the first sighting sets
                                    // both values.
                                    for (int i=0; i<jsonResponse.length(); i++){
                                        JSONObject jsonObj = jsonResponse.getJSONObject(i);
                                        if (jsonObj.getBoolean("isValid")){
                                            int category = jsonObj.getInt("Category");
                                            if (categoryHighestArticleId[category-1] == -1){
                                                categoryHighestArticleId[category-1] = jsonObj.getInt("CategoryID");
                                                categoryLowestArticleId[category-1] = jsonObj.getInt("CategoryID");
                                            } else if (jsonObj.getInt("CategoryID") > categoryHighestArticleId[category-1]){
                                                categoryHighestArticleId[category-1] = jsonObj.getInt("CategoryID");
                                            } else if (jsonObj.getInt("CategoryID") < categoryLowestArticleId[category-1]){
                                                categoryLowestArticleId[category-1] = jsonObj.getInt("CategoryID");
                                            }

                                            // identify holes
                                            if (categoryLowestArticleId[category-1] == mLatestCategoryArticleId[category-1] + 1) {
                                                // no holes exists
                                                categoryHolesPresent[category-1] = false;
                                            } else {
                                                // The hole test runs after each valid item, so the
                                                // last test of a category uses its final batch
                                                // lowest. For example, with cached latest 40, a
                                                // lowest of 41 means no hole and 44 means a hole.
                                                categoryHolesPresent[category-1] = true;
                                            }
                                        }
                                    }
                                    // Second pass: builds each Article, stamps it with the ranges
                                    // and flags computed above, and inserts it.
                                    for(int i=0; i < jsonResponse.length();i++){
                                        Article article = new Article(jsonResponse.getJSONObject(i));

                                        if (mCategoryId == 0){
                                            // cover entire set of articles
                                            article.syncBatchHighestArticleId = highestArticleId;
                                            // Example: with holes and batch lowest 126, ids 126,
                                            // 127 and 128 get syncOnFocus true, while 129 and 130
                                            // get false.
                                            article.syncBatchLowestArticleId = lowestArticleId;
                                            // Sync on focus only when holes exists and at least
                                            // three recent posts are not available
                                            article.syncOnFocus =
                                                    holesPresent &&
                                                        (article.articleID - lowestArticleId) < 3;
                                        } else {
                                            // cover only current articles in Category
                                            article.syncBatchHighestArticleId = article.articleID;
                                            // In category mode each article covers only its own
                                            // id.
                                            article.syncBatchLowestArticleId = article.articleID;
                                            // No gap exists in specific category sync
                                            article.syncOnFocus = true;
                                        }

                                        // Invalid articles keep their default category sync
                                        // fields, because the per-category arrays cover only valid
                                        // items.
                                        if (article.isValid){
                                            int category = article.categoryId;
                                            article.syncCategoryHighestArticleId = categoryHighestArticleId[category-1];
                                            article.syncCategoryLowestArticleId = categoryLowestArticleId[category-1];
                                            article.syncCategoryOnFocus =
                                                    categoryHolesPresent[category-1] &&
                                                            (article.categoryArticleId - categoryLowestArticleId[category-1]) < 3;
                                        }

                                        mDbOps.insertArticle(article);
                                    }
                                    // endTransaction in the finally block commits only when this
                                    // line was reached; otherwise it rolls back.
                                    mDbOps.setTransactionSuccessful();
                                } catch (JSONException e){
                                    // The JSON error is only logged; the caches are still
                                    // refreshed and syncInProgress is still cleared below.
                                    Log.e(LOG_TAG, "Error in syncing ");
                                } finally {
                                    mDbOps.endTransaction();
                                }
                                // The id caches are re-read whether or not the batch committed, so
                                // the next URL reflects what is actually stored.
                                latestArticleId = mDbOps.getLatestArticleId();
                                mLatestCategoryArticleId = mDbOps.getLatestCategoryArticleIds();
                                if (updateUi) {
                                    // forceLoad is called from this worker thread and re-queries
                                    // the database so the list shows the new rows.
                                    forceLoad();
                                }
                                // The flag is cleared last, so a new sync cannot start while this
                                // batch is still being written.
                                syncInProgress = false;
                            }
                        }).start();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley failure, whatever its cause, clears the flag and is
                        // reported with the same "No network connection" broadcast.
                        VolleyLog.d(LOG_TAG, "Error: " + error.getMessage());
                        Log.d(LOG_TAG, "Volley error : " + error.getMessage());
                        syncInProgress = false;

                        Intent messageIntent = new Intent("serverError");
                        messageIntent.putExtra("message", "No network connection");
                        sendLocalBroadcast(messageIntent);
                    }
                });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Fetches the next articles and refreshes the list when done.
     */
    public void loadNextArticles(int nextArticleId){
        loadNextArticles(nextArticleId, true);
    }

    public void loadNextArticles(int nextArticleId, final boolean updateUi) {
        if (syncInProgress) {
            return;
        } else {
            syncInProgress = true;
        }

        // Example: startId 43 gives "...?startId=43&limit=5", with "&Category=n" added when a
        // category is selected.
        String urlJsonArray = serverUrl + "?startId=" + nextArticleId + "&limit=5";

        // if Category is specified, send it to query
        if (mCategoryId != 0) {
            urlJsonArray = urlJsonArray + "&Category=" + mCategoryId;
        }

        Log.v(LOG_TAG, "Calling URL : " + urlJsonArray);

        JsonArrayRequest req = new JsonArrayRequest(
                urlJsonArray,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        final JSONArray jsonResponse = response;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The cached latest id is re-read on the worker thread before the
                                // batch is written.
                                latestArticleId = mDbOps.getLatestArticleId();

                                Log.d(LOG_TAG, jsonResponse.toString());
                                Log.d(LOG_TAG, "" + jsonResponse.length());
                                try {
                                    mDbOps.beginTransaction();
                                    int highestArticleId = jsonResponse.getJSONObject(0).getInt("welbeliaID");
                                    int lowestArticleId = jsonResponse.getJSONObject(jsonResponse.length()-1).getInt("welbeliaID");
                                    boolean holesPresent = false;
                                    Log.v(LOG_TAG, "Batch highest id : " + highestArticleId +
                                            ", lowest Id : " + lowestArticleId + " DB Latest ID : " + String.valueOf(latestArticleId));
                                    Log.v(LOG_TAG, "Next highest id : " + mDbOps.getNextArticleId(lowestArticleId));
                                    // No hole is set when the batch's lowest id is exactly one
                                    // above the value getNextArticleId returns for it; e.g. 125
                                    // returned for a lowest of 126 means the ranges join.
                                    if (lowestArticleId == mDbOps.getNextArticleId(lowestArticleId)+1){
                                        // no holes present in record
                                        // Id between these two batchs are already synced
                                        holesPresent = false;
                                    } else {
                                        // holes present in record
                                        // sync in background
                                        holesPresent = true;
                                    }

                                    int[] categoryHighestArticleId = new int[mCategoryCount];
                                    Arrays.fill(categoryHighestArticleId, -1);
                                    int[] categoryLowestArticleId = new int[mCategoryCount];
                                    Arrays.fill(categoryLowestArticleId, -1);
                                    boolean[] categoryHolesPresent = new boolean[mCategoryCount];
                                    for (int i=0; i<jsonResponse.length(); i++){
                                        JSONObject jsonObj = jsonResponse.getJSONObject(i);
                                        if (jsonObj.getBoolean("isValid")){
                                            int category = jsonObj.getInt("Category");
                                            if (categoryHighestArticleId[category-1] == -1){
                                                categoryHighestArticleId[category-1] = jsonObj.getInt("CategoryID");
                                                categoryLowestArticleId[category-1] = jsonObj.getInt("CategoryID");
                                            } else if (jsonObj.getInt("CategoryID") > categoryHighestArticleId[category-1]){
                                                categoryHighestArticleId[category-1] = jsonObj.getInt("CategoryID");
                                            } else if (jsonObj.getInt("CategoryID") < categoryLowestArticleId[category-1]){
                                                categoryLowestArticleId[category-1] = jsonObj.getInt("CategoryID");
                                            }
                                        }
                                    }
                                    // Tests every cached category, 1-based, against the database;
                                    // a category absent from the batch is tested with its -1
                                    // marker.
                                    for (int i=1;i<=mLatestCategoryArticleId.length; i++){
                                        if (categoryLowestArticleId[i-1] == mDbOps.getNextCategoryArticleId(categoryLowestArticleId[i-1], i) + 1 ){
                                            // no holes present in record
                                            // Id between these two batchs are already synced
                                            categoryHolesPresent[i-1] = false;
                                        } else {
                                            // holes present in record
                                            // sync in background
                                            categoryHolesPresent[i-1] = true;
                                        }
                                    }
                                    for(int i=0; i < jsonResponse.length();i++){
                                        Article article = new Article(jsonResponse.getJSONObject(i));

                                        if (mCategoryId == 0){
                                            // cover entire set of articles
                                            article.syncBatchHighestArticleId = highestArticleId;
                                            article.syncBatchLowestArticleId = lowestArticleId;
                                            // Sync on focus only when holes exists and at least
                                            // three recent posts are not available
                                            article.syncOnFocus =
                                                    holesPresent &&
                                                            (article.articleID - lowestArticleId) < 3;
                                        } else {
                                            // cover only current articles in Category
                                            article.syncBatchHighestArticleId = article.articleID;
                                            article.syncBatchLowestArticleId = article.articleID;
                                            // No gap exists in specific category sync
                                            article.syncOnFocus = true;
                                        }
                                        
                                        if (article.isValid){
                                            int category = article.categoryId;
                                            article.syncCategoryHighestArticleId = categoryHighestArticleId[category-1];
                                            article.syncCategoryLowestArticleId = categoryLowestArticleId[category-1];
                                            article.syncCategoryOnFocus =
                                                    categoryHolesPresent[category-1] &&
                                                            (article.categoryArticleId - categoryLowestArticleId[category-1]) < 3;
                                            Log.v(LOG_TAG, "Category hole | High : " + article.syncCategoryHighestArticleId + " Low : " +
                                                String.valueOf(article.syncCategoryLowestArticleId) + " sync : " + String.valueOf(article.syncCategoryOnFocus));
                                        }

                                        mDbOps.insertArticle(article);
                                    }

                                    // Called with one past the batch's highest id, e.g. 131 for a
                                    // batch topped by 130. The loop then does the same per
                                    // category with one past its highest CategoryID, and skips
                                    // categories marked -1.
                                    mDbOps.updateSyncFlagOnBatch(highestArticleId+1);
                                    for (int i=0; i<mCategoryCount;i++){
                                        if (categoryHighestArticleId[i] != -1){
                                            mDbOps.updateCategorySyncFlagOnBatch(categoryHighestArticleId[i]+1, i+1);
                                        }
                                    }
                                    mDbOps.setTransactionSuccessful();
                                } catch (JSONException e){
                                    Log.e(LOG_TAG, "Error in syncing ");
                                } finally {
                                    mDbOps.endTransaction();
                                }
                                latestArticleId = mDbOps.getLatestArticleId();
                                mLatestCategoryArticleId = mDbOps.getLatestCategoryArticleIds();
                                if (updateUi) {
                                    forceLoad();
                                }
                                syncInProgress = false;
                            }
                        }).start();

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(LOG_TAG, "Error: " + error.getMessage());
                        Log.d(LOG_TAG, "Volley error : " + error.getMessage());
                        syncInProgress = false;

                        Intent messageIntent = new Intent("serverError");
                        messageIntent.putExtra("message", "No network connection");
                        sendLocalBroadcast(messageIntent);
                    }
                });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Clears the stored articles and resets both caches to 0, so the next latest sync asks for
     * lastId=0, and then reloads the list.
     */
    public void deleteAllArticles(){
        mDbOps.deleteAllArticles();
        latestArticleId = 0;
        Arrays.fill(mLatestCategoryArticleId, 0);
        forceLoad();
    }

    /**
     * The new category also applies to later sync URLs. cancelLoad drops any load still running
     * for the old category, and the flag makes the next result report a category reload.
     */
    public void loadCategory(Integer categoryId){
        mCategoryId = categoryId;
        categorySyncPending = true;
        cancelLoad();
        forceLoad();
    }

    /**
     * Broadcasts stay inside this app's process via LocalBroadcastManager.
     */
    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * If a sync is already running, the fetch is skipped, but the flag stays set and is delivered
     * with a later result.
     */
    public void loadLatestWithProgress(){
        removeProgressWindow = true;
        loadLatestArticles();
    }

    /**
     * An empty sync response turns the flag into a "No New Articles" broadcast; otherwise the flag
     * reaches the next result.
     */
    public void loadLatestWithToast(){
        displayToastAfterSync = true;
        loadLatestArticles();
    }
}
