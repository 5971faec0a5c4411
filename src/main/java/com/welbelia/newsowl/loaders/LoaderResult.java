/*
 * Holds one loader result: the article cursor, its row count and highest id, plus one-shot UI
 * flags that ArticleListLoader sets.
 */
package com.welbelia.newsowl.loaders;

import android.database.Cursor;

public class LoaderResult {
    public Cursor data;
    public Integer highestArticleId;
    public Integer articleCount;
    public boolean isCategoryReload = false;
    public boolean removeProgressWindow = false;
    public boolean displayToastAfterSync = false;

    public LoaderResult() {
    }
}
