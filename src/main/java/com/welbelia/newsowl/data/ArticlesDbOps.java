/*
 * Runs every read and write on the Articles table through one writable connection set up by
 * open(). Callers must call open before any other method and close when done, and may group writes
 * with beginTransaction, setTransactionSuccessful and endTransaction. Articles come in through
 * insertArticle, which inserts or overwrites by id, and go out as cursors ordered by descending
 * _ID. The paging helpers return the next lower id, with 0 meaning nothing lower exists. The
 * sync-flag methods clear an OnFocus flag over the id range recorded on one article.
 */
package com.welbelia.newsowl.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

public class ArticlesDbOps {

    /**
     * This is null until open() runs, and every query below dereferences it.
     */
    private SQLiteDatabase db;
    private ArticlesDbHelper mDbHelper;

    /**
     * Sets the length of the array from getLatestCategoryArticleIds. Category ids 1 to 7 map to
     * slots 0 to 6.
     */
    private Integer CATEGORY_COUNT = 7;

    public ArticlesDbOps(Context context) {
        mDbHelper = new ArticlesDbHelper(context);
    }

    /**
     * getWritableDatabase creates or upgrades the file through ArticlesDbHelper as needed, and
     * throws if it cannot be opened. Returns this so construction and open can be chained.
     */
    public ArticlesDbOps open() throws SQLException {
        db = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper's connection. db still refers to it afterwards, so open must run again
     * before further use.
     */
    public void close() {
        mDbHelper.close();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Commits only if setTransactionSuccessful was called since beginTransaction, and otherwise
     * rolls back. Each beginTransaction needs a matching call here.
     */
    public void endTransaction() {
        db.endTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * Selects all columns of the row whose _ID equals articleID. The cursor is empty when no such
     * article exists, and the caller must close it.
     */
    public Cursor getArticle(int articleID) {
        return db.query(
                ArticlesContract.ArticleEntry.TABLE_NAME,
                null,
                ArticlesContract.ArticleEntry._ID + "=" + articleID, // Where Clause
                null, // Where Args
                null, // Group By
                null, // Having
                null, // Order By
                null // Limit
        );
    }
    
    /**
     * A categoryId of 0 returns valid articles from all categories, and any other value returns
     * only the valid articles with that CategoryId. Both branches order by _ID descending, and the
     * caller owns the cursor.
     */
    public Cursor getAllArticles(Integer categoryId) {
        if (categoryId == 0) {
            return db.query(
                ArticlesContract.ArticleEntry.TABLE_NAME,
                null,
                ArticlesContract.ArticleEntry.COLUMN_IS_VALID + "=1", // Include only valid articles
                null, // Where Args
                null, // Group By
                null, // Having
                ArticlesContract.ArticleEntry._ID + " DESC"  // Latest articles first
                );
        } else {
            return db.query(
                ArticlesContract.ArticleEntry.TABLE_NAME,
                null,
                ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ID + "=" + categoryId + " AND " + ArticlesContract.ArticleEntry.COLUMN_IS_VALID + "=1", // Include only valid articles of given category
                null, // Where Args
                null, // Group By
                null, // Having
                ArticlesContract.ArticleEntry._ID + " DESC"  // Latest articles first
                );
        }
    }

    /**
     * Returns the highest stored _ID. A cursor with no rows yields 0.
     */
    public Integer getLatestArticleId() {
        Cursor latestCursor = db.query(
                ArticlesContract.ArticleEntry.TABLE_NAME,
                new String[]{"MAX(" + ArticlesContract.ArticleEntry._ID + ")"}, // columns
                null, // Where Clause
                null, // Where Args
                null, // Group By
                null, // Having
                null // Order By
        );

        Integer latestArticleId;
        if (latestCursor.getCount() == 0) {
            latestArticleId = 0;
        } else {
            latestCursor.moveToFirst();
            latestArticleId = latestCursor.getInt(0);
        }
        latestCursor.close();

        return latestArticleId;
    }

    /**
     * Builds an array where slot i holds the highest CategoryArticleId stored for category i+1.
     * Categories with no rows keep 0, and the HAVING clause drops the CategoryId 0 group. Category
     * ids are expected to run from 1 to CATEGORY_COUNT.
     */
    public Integer[] getLatestCategoryArticleIds() {
        Cursor latestCursor = db.query(
                ArticlesContract.ArticleEntry.TABLE_NAME,
                new String[]{ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ID, "MAX(" + ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ARTICLE_ID + ")"}, // columns
                null, // Where Clause
                null, // Where Args
                ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ID, // Group By
                ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ID + "<> 0", // Having - skip articles without a category
                null // Order By
        );

        Integer[] latestArticleIds = new Integer[CATEGORY_COUNT];
        Arrays.fill(latestArticleIds, 0);

        if (latestCursor.getCount() != 0) {
        	latestCursor.moveToFirst();
        	for (int i = 0; i < latestCursor.getCount(); i++) {
        		// Example: a row with CategoryId 3 and max 42 sets slot 2 to 42. The index comes
        		// from column 0 rather than the loop counter because only categories that have
        		// rows appear.
        		latestArticleIds[latestCursor.getInt(0) - 1] = latestCursor.getInt(1);
        		latestCursor.moveToNext();
        	}
        }
        latestCursor.close();
        return latestArticleIds;
    }
    
    /**
     * Returns the largest _ID below articleId, which is the next entry when walking a descending
     * list. With ids 10, 7 and 3, an articleId of 7 gives 3 and an articleId of 3 gives 0. Invalid
     * articles are not filtered out here.
     */
    public Integer getNextArticleId(Integer articleId) {
        Cursor nextCursor = db.query(
                ArticlesContract.ArticleEntry.TABLE_NAME,
                new String[]{ArticlesContract.ArticleEntry._ID}, // columns
                ArticlesContract.ArticleEntry._ID + "<" + articleId, // Where Clause
                null, // Where Args
                null, // Group By
                null, // Having
                ArticlesContract.ArticleEntry._ID + " DESC", // Order By
                "1" // Limit
        );

        Integer nextArticleId;
        if (nextCursor.getCount() == 0) {
            nextArticleId = 0;
        } else {
            nextCursor.moveToFirst();
            nextArticleId = nextCursor.getInt(0);
        }
        nextCursor.close();

        return nextArticleId;
    }

    /**
     * Does the same walk inside one category using CategoryArticleId instead of _ID. It returns
     * the largest CategoryArticleId below categoryArticleId within categoryId, or 0 when none is
     * lower.
     */
    public Integer getNextCategoryArticleId(Integer categoryArticleId, Integer categoryId) {
    	Cursor nextCursor = db.query(
                ArticlesContract.ArticleEntry.TABLE_NAME,
                new String[] {ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ARTICLE_ID}, // columns
                ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ID + "=" + categoryId + " AND "
                        + ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ARTICLE_ID + "<" + categoryArticleId, // Where Clause
                null, // Where Args
                null, // Group By
                null, // Having
                ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ARTICLE_ID + " DESC", // Order By
                "1" // Limit
          );

        Integer nextCategoryArticleId;
        if (nextCursor.getCount() == 0) {
            nextCategoryArticleId = 0;
        } else {
            nextCursor.moveToFirst();
            nextCategoryArticleId = nextCursor.getInt(0);
        }
        nextCursor.close();
        return nextCategoryArticleId;
    }

    /**
     * Reads the batch bounds stored on article articleId, then sets SyncOnFocus to 0 on every row
     * whose _ID lies between them, inclusive. Returns -1 when the article is absent, and otherwise
     * the number of rows changed.
     */
    public int updateSyncFlagOnBatch(Integer articleId) {
        Cursor batchInfoCursor = db.query(
                ArticlesContract.ArticleEntry.TABLE_NAME,
                new String[]{ArticlesContract.ArticleEntry.COLUMN_SYNC_BATCH_HIGHEST_ID, ArticlesContract.ArticleEntry.COLUMN_SYNC_BATCH_LOWEST_ID},
                ArticlesContract.ArticleEntry._ID + "=" + articleId,
                null,
                null,
                null,
                null
        );

        if (batchInfoCursor.getCount() == 0) {
            // Did not find
            batchInfoCursor.close();
            return -1;
        } else {
            batchInfoCursor.moveToFirst();

            ContentValues value = new ContentValues();
            value.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_ON_FOCUS, 0);

            // Column 1 is the lowest id and column 0 the highest, following the projection order,
            // so bounds 10 and 20 clear rows 10 through 20. If both bounds are still 0, only a row
            // with _ID 0 can match.
            int numRowsUpdated = db.update(ArticlesContract.ArticleEntry.TABLE_NAME, value,
                    ArticlesContract.ArticleEntry._ID + ">=" + batchInfoCursor.getInt(1) +
                            " AND " + ArticlesContract.ArticleEntry._ID + "<=" + batchInfoCursor.getInt(0),
                    null);
            batchInfoCursor.close();
            return numRowsUpdated;
        }
    }

    /**
     * Here articleId is matched against CategoryArticleId within categoryId, not against _ID. The
     * category bounds stored on that row then choose which rows of the same category get
     * SyncCategoryOnFocus cleared. Returns -1 when no row matches.
     */
    public int updateCategorySyncFlagOnBatch(Integer articleId, Integer categoryId) {
        Cursor batchInfoCursor = db.query(
                ArticlesContract.ArticleEntry.TABLE_NAME,
                new String[]{ArticlesContract.ArticleEntry.COLUMN_SYNC_CATEGORY_HIGHEST_ID, ArticlesContract.ArticleEntry.COLUMN_SYNC_CATEGORY_LOWEST_ID},
                ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ID + "=" + categoryId + " AND "
                        + ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ARTICLE_ID + "=" + articleId,
                null,
                null,
                null,
                null
        );

        if (batchInfoCursor.getCount() == 0) {
            // Did not find
            batchInfoCursor.close();
            return -1;
        } else {
            batchInfoCursor.moveToFirst();

            ContentValues value = new ContentValues();
            value.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_CATEGORY_ON_FOCUS, 0);

            // Restricting the update to categoryId leaves rows in other categories untouched, even
            // when their CategoryArticleId values fall in the same range.
            int numRowsUpdated = db.update(ArticlesContract.ArticleEntry.TABLE_NAME, value,
                    ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ID + "=" + categoryId + " AND " +
                            ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ARTICLE_ID + ">=" + batchInfoCursor.getInt(1) +
                            " AND " + ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ARTICLE_ID + "<=" + batchInfoCursor.getInt(0),
                    null);
            batchInfoCursor.close();
            return numRowsUpdated;
        }
    }

    /**
     * Writes every Article field to one row keyed by articleID. Booleans become 1 or 0, the JSON
     * arrays are stored as their text, and the date is stored through getPublishedOn.
     */
    public long insertArticle(Article article) {
        ContentValues newArticle = new ContentValues();
        newArticle.put(ArticlesContract.ArticleEntry._ID, article.articleID);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_TITLE, article.title);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_CURATED_BY, article.curatedBy);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_CATEGORY, article.category);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_PUBLISHED_ON, article.getPublishedOn());
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SOURCES, article.sources.toString());
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SUMMARY, article.summary);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_BATCH_HIGHEST_ID, article.syncBatchHighestArticleId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_BATCH_LOWEST_ID, article.syncBatchLowestArticleId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_ON_FOCUS, (article.syncOnFocus) ? 1 : 0);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_NODES, article.nodes.toString());
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_BANNER_IMAGE, article.bannerImage);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_CATEGORY_HIGHEST_ID, article.syncCategoryHighestArticleId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_CATEGORY_LOWEST_ID, article.syncCategoryLowestArticleId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_CATEGORY_ON_FOCUS, (article.syncCategoryOnFocus) ? 1 : 0);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_IS_VALID, (article.isValid) ? 1 : 0);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ID, article.categoryId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_CATEGORY_ARTICLE_ID, article.categoryArticleId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SOURCE_ID, article.sourceId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SOURCE_NAME, article.source);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SOURCE_ARTICLE_ID, article.sourceArticleId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_SOURCE_HIGHEST_ID, article.syncSourceHighestArticleId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_SOURCE_LOWEST_ID, article.syncSourceLowestArticleId);
        newArticle.put(ArticlesContract.ArticleEntry.COLUMN_SYNC_SOURCE_ON_FOCUS, (article.syncSourceOnFocus) ? 1 : 0);

        // An insert returns the new rowid, which equals articleID because _ID is the rowid. The
        // update path returns the count of rows changed instead.
        long ret;
        try {
            // insertOrThrow raises SQLiteConstraintException when the _ID already exists. The
            // catch then overwrites the whole existing row, sync fields included.
            ret = db.insertOrThrow(ArticlesContract.ArticleEntry.TABLE_NAME, null, newArticle);
        } catch (SQLiteConstraintException sqlce) {
            // Article already exists, update it instead
            ret = db.update(ArticlesContract.ArticleEntry.TABLE_NAME, newArticle,
                    ArticlesContract.ArticleEntry._ID + "=" + article.articleID,
                    null);
        }
        return ret;
    }

    /**
     * Removes every row of the table and leaves the schema in place.
     */
    public int deleteAllArticles() {
        return db.delete(ArticlesContract.ArticleEntry.TABLE_NAME, null, null);
    }
}
