/*
 * Creates and versions the single SQLite table that stores articles. SQLiteOpenHelper calls
 * onCreate when the database file is first created, and onUpgrade or onDowngrade when
 * DATABASE_VERSION differs from the stored one. Both version paths drop and rebuild the table, so
 * every stored article is lost on a version change.
 */
package com.welbelia.newsowl.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welbelia.newsowl.data.ArticlesContract.ArticleEntry;

public class ArticlesDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "newsowl.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes the table. Adding a
     * column to the CREATE statement needs this, because onCreate runs only for a new database
     * file.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Nothing is opened here. SQLiteOpenHelper opens or creates the file on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public ArticlesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Declaring _ID as INTEGER PRIMARY KEY makes it the rowid, so the article id doubles as
        // the row id and a duplicate id fails the insert. Flags are stored as INTEGER 0 or 1, and
        // the Sources and Nodes JSON arrays as TEXT.
        final String SQL_CREATE_ARTICLE_TABLE = "CREATE TABLE " + ArticleEntry.TABLE_NAME + " (" +
                ArticleEntry._ID + " INTEGER PRIMARY KEY," +
                ArticleEntry.COLUMN_TITLE + " TEXT," +
                ArticleEntry.COLUMN_CURATED_BY + " TEXT," +
                ArticleEntry.COLUMN_PUBLISHED_ON + " TEXT," +
                ArticleEntry.COLUMN_SUMMARY + " TEXT," +
                ArticleEntry.COLUMN_SOURCES + " TEXT," +
                ArticleEntry.COLUMN_CATEGORY + " TEXT," +
                ArticleEntry.COLUMN_SYNC_BATCH_HIGHEST_ID + " INTEGER," +
                ArticleEntry.COLUMN_SYNC_BATCH_LOWEST_ID + " INTEGER," +
                ArticleEntry.COLUMN_SYNC_ON_FOCUS + " INTEGER," +
                ArticleEntry.COLUMN_NODES + " TEXT," +
                ArticleEntry.COLUMN_BANNER_IMAGE + " TEXT," +
                ArticleEntry.COLUMN_SYNC_CATEGORY_HIGHEST_ID + " INTEGER," +
                ArticleEntry.COLUMN_SYNC_CATEGORY_LOWEST_ID + " INTEGER," +
                ArticleEntry.COLUMN_SYNC_CATEGORY_ON_FOCUS + " INTEGER," +
                ArticleEntry.COLUMN_IS_VALID + " INTEGER," +
                ArticleEntry.COLUMN_CATEGORY_ID + " INTEGER," +
                ArticleEntry.COLUMN_CATEGORY_ARTICLE_ID + " INTEGER," +
                ArticleEntry.COLUMN_SOURCE_ID + " INTEGER," +
                ArticleEntry.COLUMN_SOURCE_NAME + " TEXT," +
                ArticleEntry.COLUMN_SOURCE_ARTICLE_ID + " INTEGER," +
                ArticleEntry.COLUMN_SYNC_SOURCE_HIGHEST_ID + " INTEGER," +
                ArticleEntry.COLUMN_SYNC_SOURCE_LOWEST_ID + " INTEGER," +
                ArticleEntry.COLUMN_SYNC_SOURCE_ON_FOCUS + " INTEGER" +
                ")";

        sqLiteDatabase.execSQL(SQL_CREATE_ARTICLE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drop the table and recreate it.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ArticleEntry.TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, so a database with a higher version would
     * refuse to open. Delegating to onUpgrade rebuilds the table instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }

}
