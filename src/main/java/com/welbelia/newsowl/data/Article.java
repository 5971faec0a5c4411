/*
 * Turns one JSON article record into a plain object whose public fields mirror the Articles table
 * columns. The constructor reads each field with a default, parses the date text with the same
 * pattern getPublishedOn later uses to format it back, and marks the object invalid when a
 * required value is missing.
 */
package com.welbelia.newsowl.data;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article {

    public Integer articleID;
    public boolean isValid = true;
    public String title;
    public String curatedBy;
    public String summary;
    public Date publishedOn;
    public JSONArray sources;
    public JSONArray nodes;
    public String bannerImage;
    public String category;
    public Integer categoryId;
    public Integer categoryArticleId;
    public String source;
    public Integer sourceId;
    public Integer sourceArticleId;

    /**
     * The sync fields are not read from JSON. The constructor leaves them at these defaults, and
     * insertArticle writes them as they are.
     */
    public Integer syncBatchHighestArticleId = 0;
    public Integer syncBatchLowestArticleId = 0;
    public boolean syncOnFocus = false;

    public Integer syncCategoryHighestArticleId = 0;
    public Integer syncCategoryLowestArticleId = 0;
    public boolean syncCategoryOnFocus = false;

    public Integer syncSourceHighestArticleId = 0;
    public Integer syncSourceLowestArticleId = 0;
    public boolean syncSourceOnFocus = false;

    private static final String LOG_TAG = "ArticleObject";
    /**
     * The pattern is day, two-digit month, four-digit year, then hour 1 to 24 (k) and an unpadded
     * minute, so minute 5 of hour 9 formats as 9:5. One instance both parses and formats.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("d/MM/yyyy k:m");

    public Article(JSONObject article) {
        try {
            // getInt throws when welbeliaID is absent or not numeric. Control then jumps to the
            // catch below and the later fields stay unset.
            articleID = article.getInt("welbeliaID");
            // A record without isValid counts as invalid, overriding the field's default of true.
            isValid = article.optBoolean("isValid", false);
            title = article.optString("Title", "");
            curatedBy = article.optString("CuratedBy", "");
            summary = article.optString("Summary", "");
            bannerImage = article.optString("BannerImage", "");
            category = article.optString("CategoryName", "");
            // Category fills categoryId and CategoryID fills categoryArticleId. Both default to 0,
            // which the category queries treat as no category.
            categoryId = article.optInt("Category", 0);
            categoryArticleId = article.optInt("CategoryID", 0);
            source = article.optString("SourceName", "");
            sourceId = article.optInt("source", 0);
            sourceArticleId = 0;

            // A missing or empty DateTime leaves publishedOn null, so getPublishedOn yields an
            // empty string. Text that does not parse falls back to the current time.
            if (!article.optString("DateTime", "").isEmpty()) {
                try {
                    publishedOn = mDateFormat.parse(article.getString("DateTime"));
                } catch (ParseException e) {
                    publishedOn = new Date();
                }
            }

            // Sources and Node default to empty arrays so insertArticle can call toString on them.
            sources = article.optJSONArray("Sources");
            if (sources == null) {
                sources = new JSONArray();
            }

            nodes = article.optJSONArray("Node");
            if (nodes == null) {
                nodes = new JSONArray();
            }

        } catch (JSONException jsone) {
            Log.e(LOG_TAG, "Error parsing JSON to instantiate Article object");
            isValid = false;
        }
    }

    /**
     * Formats with the parsing pattern, so the text stored in the DateTime column matches the
     * input format.
     */
    public String getPublishedOn() {
        return (publishedOn != null) ? mDateFormat.format(publishedOn) : "";
    }
}
