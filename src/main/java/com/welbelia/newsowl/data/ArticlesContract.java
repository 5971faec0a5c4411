/*
 * Holds the table and column names shared by the schema builder, the queries and the inserts, so
 * renaming a constant changes all of them together.
 */
package com.welbelia.newsowl.data;

import android.provider.BaseColumns;

public class ArticlesContract {
    /**
     * _ID, inherited from BaseColumns, is the primary key and is filled with the article's
     * welbeliaID.
     */
    public static final class ArticleEntry implements BaseColumns {

        public static final String TABLE_NAME = "Articles";
        public static final String COLUMN_TITLE = "Title";
        public static final String COLUMN_CURATED_BY = "CuratedBy";
        /**
         * Stores the date as text in Article's d/MM/yyyy k:m pattern, not as a timestamp.
         */
        public static final String COLUMN_PUBLISHED_ON = "DateTime";
        public static final String COLUMN_SUMMARY = "Summary";
        public static final String COLUMN_SOURCES = "Sources";
        public static final String COLUMN_NODES = "Nodes";
        public static final String COLUMN_BANNER_IMAGE = "BannerImage";
        public static final String COLUMN_CATEGORY = "CategoryName";
        public static final String COLUMN_CATEGORY_ID = "CategoryId";
        public static final String COLUMN_CATEGORY_ARTICLE_ID = "CategoryArticleId";
        public static final String COLUMN_SOURCE_NAME = "SourceName";
        public static final String COLUMN_SOURCE_ID = "SourceId";
        public static final String COLUMN_SOURCE_ARTICLE_ID = "SourceArticleId";
        public static final String COLUMN_IS_VALID = "IsValid";

        /**
         * The batch pair bounds _ID ranges, and the category pair bounds CategoryArticleId ranges
         * within one CategoryId. The OnFocus columns hold 1 or 0.
         */
        public static final String COLUMN_SYNC_BATCH_HIGHEST_ID = "SyncBatchHighId";
        public static final String COLUMN_SYNC_BATCH_LOWEST_ID = "SyncBatchLowId";
        public static final String COLUMN_SYNC_ON_FOCUS = "SyncOnFocus";

        public static final String COLUMN_SYNC_CATEGORY_HIGHEST_ID = "SyncCategoryHighId";
        public static final String COLUMN_SYNC_CATEGORY_LOWEST_ID = "SyncCategoryLowId";
        public static final String COLUMN_SYNC_CATEGORY_ON_FOCUS = "SyncCategoryOnFocus";

        public static final String COLUMN_SYNC_SOURCE_HIGHEST_ID = "SyncSourceHighId";
        public static final String COLUMN_SYNC_SOURCE_LOWEST_ID = "SyncSourceLowId";
        public static final String COLUMN_SYNC_SOURCE_ON_FOCUS = "SyncSourceOnFocus";
    }
}
