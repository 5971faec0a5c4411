/*
 * Checks the Article parsing rules and the ArticlesDbOps queries and sync-flag updates directly
 * against the app's database, with no backend or activity. Each test builds articles from small
 * JSON strings through the article helper and asserts the counts, ids and flags that the queries
 * return.
 */
package com.welbelia.newsowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.welbelia.newsowl.data.Article;
import com.welbelia.newsowl.data.ArticlesContract.ArticleEntry;
import com.welbelia.newsowl.data.ArticlesDbOps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: parsing an article, storing and querying articles, the sync flags. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Builds an article with a fixed DateTime; valid is written as isValid, and the title is "T"
     * followed by the id.
     */
    private static Article article(int id, int category, int categoryId, boolean valid) throws Exception {
        return new Article(new JSONObject("{\"welbeliaID\":" + id + ",\"isValid\":" + valid + ",\"Title\":\"T" + id
                + "\",\"Category\":" + category + ",\"CategoryID\":" + categoryId + ",\"DateTime\":\"5/11/2026 9:7\"}"));
    }

    @Test
    public void articleParsing() throws Exception {
        // Without welbeliaID the article counts as invalid even though isValid is true.
        assertFalse(new Article(new JSONObject("{\"isValid\":true,\"Title\":\"no id\"}")).isValid);
        Article article = article(3, 1, 1, true);
        assertEquals("5/11/2026 9:7", article.getPublishedOn());
        // Without sources or nodes in the JSON, both arrays are empty rather than null.
        assertEquals(0, article.sources.length());
        assertEquals(0, article.nodes.length());
        // A DateTime that does not parse still leaves publishedOn non-null.
        assertNotNull(new Article(new JSONObject("{\"welbeliaID\":4,\"DateTime\":\"yesterday\"}")).publishedOn);
    }

    @Test
    public void storingAndQueryingArticles() throws Exception {
        ArticlesDbOps db = new ArticlesDbOps(RuntimeEnvironment.getApplication()).open();
        // An empty database reports 0 as the latest article id.
        assertEquals(Integer.valueOf(0), db.getLatestArticleId());
        db.insertArticle(article(1, 2, 1, true));
        db.insertArticle(article(2, 1, 1, true));
        db.insertArticle(article(3, 2, 2, false));
        Article renamed = article(2, 1, 1, true);
        renamed.title = "renamed";
        // Inserting id 2 again replaces its row: one row, with the new title.
        db.insertArticle(renamed);

        Cursor one = db.getArticle(2);
        one.moveToFirst();
        assertEquals(1, one.getCount());
        assertEquals("renamed", one.getString(one.getColumnIndex(ArticleEntry.COLUMN_TITLE)));
        // Category 0 returns all valid articles, 1 and 2, leaving out invalid article 3; category
        // 2 returns only article 1, since article 3 is invalid.
        assertEquals(2, db.getAllArticles(0).getCount());
        Cursor world = db.getAllArticles(2);
        world.moveToFirst();
        assertEquals(1, world.getCount());
        assertEquals(1, world.getInt(0));
        // The latest id is 3, so invalid articles do count here.
        assertEquals(Integer.valueOf(3), db.getLatestArticleId());
        // Entry 1 is 2, which matches category 1, whose only article is 2.
        assertEquals(Integer.valueOf(2), db.getLatestCategoryArticleIds()[1]);
        // The next id below 2 is 1, and below 1 there is none, which gives 0.
        assertEquals(Integer.valueOf(1), db.getNextArticleId(2));
        assertEquals(Integer.valueOf(0), db.getNextArticleId(1));
    }

    @Test
    public void syncFlagsAreClearedForTheWholeBatchOfItsCategory() throws Exception {
        ArticlesDbOps db = new ArticlesDbOps(RuntimeEnvironment.getApplication()).open();
        // Articles 5 to 7 form one batch in category 1, with every flag set and categoryId equal
        // to the id.
        for (int id = 5; id <= 7; id++) {
            Article article = article(id, 1, id, true);
            article.syncBatchHighestArticleId = 7;
            article.syncBatchLowestArticleId = 5;
            article.syncOnFocus = true;
            article.syncCategoryHighestArticleId = 7;
            article.syncCategoryLowestArticleId = 5;
            article.syncCategoryOnFocus = true;
            db.insertArticle(article);
        }
        // outside the batch, in another category with an overlapping number
        Article outside = article(3, 2, 6, true);
        outside.syncOnFocus = true;
        outside.syncCategoryOnFocus = true;
        db.insertArticle(outside);

        // No batch covers id 4, which gives -1; id 6 lies in the batch 5 to 7 and clears its three
        // rows.
        assertEquals(-1, db.updateSyncFlagOnBatch(4));
        assertEquals(3, db.updateSyncFlagOnBatch(6));
        Cursor all = db.getAllArticles(0);
        while (all.moveToNext()) {
            assertEquals(all.getInt(0) == 3 ? 1 : 0, all.getInt(all.getColumnIndex(ArticleEntry.COLUMN_SYNC_ON_FOCUS)));
        }

        // Category id 6 in category 1 clears the three rows of that batch, while article 3, with
        // the same category id in category 2, keeps its flag.
        assertEquals(3, db.updateCategorySyncFlagOnBatch(6, 1));
        all = db.getAllArticles(0);
        while (all.moveToNext()) {
            assertEquals(all.getInt(0) == 3 ? 1 : 0, all.getInt(all.getColumnIndex(ArticleEntry.COLUMN_SYNC_CATEGORY_ON_FOCUS)));
        }
    }
}
