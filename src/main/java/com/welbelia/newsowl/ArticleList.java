/*
 * Shows news articles as full-screen swipeable cards in a ViewPager, fed by a cursor that
 * ArticleListLoader delivers through loaderCallbacks. onCreate wires the pager, navigation drawer,
 * broadcast receivers and analytics, then starts the loader; drawer picks switch category and
 * toolbar items refresh, jump to the first card or share. onLoadFinished either replaces the
 * cursor and returns to page one, or, when the article count changed, swaps in the new data and
 * either jumps to the top with a snackbar or keeps the reader's position. NUM_PAGES,
 * articlesCursor, mHighestArticleId and mSyncInProgress are shared between the loader callbacks
 * and the pager adapter, whose setPrimaryItem asks for the next batch when the visible card needs
 * a sync and uses mSyncInProgress to block repeat requests until the result arrives. Sharing
 * captures the pager as a bitmap on the UI thread, writes it as a JPEG in the background and opens
 * a chooser.
 */
package com.welbelia.newsowl;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welbelia.newsowl.data.ArticlesDbOps;
import com.welbelia.newsowl.gcm.ImageNotifcation;
import com.welbelia.newsowl.gcm.RegistrationIntentService;
import com.welbelia.newsowl.loaders.ArticleListLoader;
import com.welbelia.newsowl.loaders.LoaderResult;
import com.welbelia.newsowl.utilities.AppController;
import com.rampo.updatechecker.UpdateChecker;

import java.io.File;
import java.io.FileOutputStream;

public class ArticleList extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    private final String LOG_TAG = ArticleList.class.getSimpleName();

    /**
     * Page count reported by getCount; it has to match the rows of articlesCursor because getItem
     * moves the cursor to the requested position. Set in onLoadFinished and zeroed in
     * onLoaderReset.
     */
    private int NUM_PAGES = 0;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private Cursor articlesCursor;
    /**
     * Last pager position seen by setPrimaryItem; -1 means none, and it is reset on every load
     * result so the next primary page counts as newly selected even at the same index.
     */
    private Integer mCurrSelectedArticle = -1;
    /**
     * Highest article id in the shown cursor; onLoadFinished compares it with the loader's value
     * to tell newer articles (jump to top) from older ones appended at the end (keep position).
     */
    private Integer mHighestArticleId = 0;
    DrawerLayout mDrawerLayout;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Keeps registerReceiver from registering the registration receiver twice; cleared in onPause
     * so onResume registers it again.
     */
    private boolean isGcmReceiverRegistered;
    private ArticlesDbOps mDbOps;
    private ShareActionProvider mShareActionProvider;
    /**
     * Share text of the current primary fragment, captured in setPrimaryItem and passed to the
     * share task.
     */
    private String mCurrShareText;
    /**
     * True from the start of a load begun here until its result arrives; while true,
     * setPrimaryItem sends no view event and starts no next-batch load.
     */
    private boolean mSyncInProgress = false;
    /**
     * 0 for all articles, 1 to 6 for the drawer categories; decides which sync flag and next id
     * setPrimaryItem uses.
     */
    private Integer mCurrentCategory = 0;

    private ArticleListLoader mArticlesLoader;
    private LoaderResult mTempLoaderResult;

    /**
     * Created in onCreate before any load starts, then reused by both the loading flow and the
     * share task.
     */
    ProgressDialog progressDialog = null;

    private Tracker mTracker;

    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);

        // check if first run slide show has been shows, else show it
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once and used twice: to open the tutorial activity now and, at the end of onCreate,
        // to show the in-list intro and write the flag.
        boolean slideshowShown = sharedPreferences.getBoolean("slideShowTutorialShown", false);
        if(!slideshowShown) {
            Intent tutorialIntent = new Intent(this, TutorialActivity.class);
            startActivity(tutorialIntent);
        }

        // gcm registration
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only logs the outcome of the registration service through the flag it stores;
                // nothing in this class depends on the result.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);

                if (sentToken) {
                    Log.v(LOG_TAG, "GCM Registration token obtained and send to server");
                } else {
                    Log.v(LOG_TAG, "Error is GCM registration and sending");
                }
            }
        };

        // Guarded by isGcmReceiverRegistered, so the call in the first onResume right after this
        // does nothing.
        registerReceiver();
        
        // The registration service is started only when Play Services is available on the device.
        if (AppController.getInstance().checkPlayServices(this)) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // analytics tracker
        AppController application = (AppController) getApplication();
        mTracker = application.getDefaultTracker();

        // setStatusBarColor exists from API 21, so older devices keep their default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        // init view pager with paging animations
        mPager = (ViewPager) findViewById(R.id.pager);
        // Passing true reverses the drawing order so the page on the left is drawn above the one
        // on the right, which the depth effect needs because the incoming right page shrinks
        // behind it.
        mPager.setPageTransformer(true, new DepthPageTransformer());
        // The adapter reads articlesCursor, which stays null until the first load result;
        // NUM_PAGES starts at 0, so getItem is not called before then.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // init navigation drawer
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        navigationView.setNavigationItemSelectedListener(this);

        // set default item in drawer as All
        navigationView.setCheckedItem(R.id.category_all);

        // get rid of item icon tint
        navigationView.setItemIconTintList(null);


        // initialize drawer toggle
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                mToolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        // A failure while wiring the toggle or the action bar is only logged and the activity
        // continues without it.
        try
        {
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            mDrawerToggle.syncState();

        } catch(Exception e) {
            Log.e(LOG_TAG, "Error initializing toolbar");
        }

        // This receiver stays registered for the whole activity lifetime, paused or not, and is
        // removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("serverError"));

        // Must exist before the loader runs, since onLoadFinished and showLoadingDialog use it
        // directly.
        progressDialog = new ProgressDialog(this);

        // get loader to fetch the list of articles
        Log.v(LOG_TAG, "trigger sync from on create");
        // initLoader reuses an existing loader with id 1 after a configuration change or creates
        // one through onCreateLoader; the cast holds because onCreateLoader always builds an
        // ArticleListLoader.
        mArticlesLoader = (ArticleListLoader) getSupportLoaderManager().
                initLoader(1, null, loaderCallbacks);

        if(AppController.getInstance().isConnectedToNetwork()) {
            // The flag is set before the load so pages made primary during the first load do not
            // also request the next batch.
            mSyncInProgress = true;
            showLoadingDialog();

            Log.v(LOG_TAG, "from on create load with progress");
            mArticlesLoader.loadLatestWithProgress();
        } else {
            Toast.makeText(getApplicationContext(), "No network connection", Toast.LENGTH_SHORT).show();
        }

        checkForAppUpdate();

        // if tutorial screens were not shown, show a tutorial view on list page
        if(!slideshowShown) {
            // Shows the tap hint first; clicking it chains to the swipe hint. The flag is written
            // only after both tutorial steps have been started.
            createTutorialView(0);
            sharedPreferences.edit().putBoolean("slideShowTutorialShown", true).apply();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after the saved state is restored makes the toolbar icon match whether the
        // drawer was left open.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Puts back the registration receiver removed in onPause.
        registerReceiver();

        // Sends one screen view hit per resume, so returning from another activity counts again.
        mTracker.setScreenName("ArticlesList");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        // Only the registration receiver is removed here, and the flag is cleared so the next
        // registerReceiver call adds it back.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isGcmReceiverRegistered = false;

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle consumes the home button first so it opens and closes the drawer
        // instead of acting as up.
        if(mDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        int id = item.getItemId();

        if (id == R.id.action_first) {
            mPager.setCurrentItem(0, true);
        }

        else if(id == R.id.action_refresh) {
            Log.v(LOG_TAG, "trigger sync from refresh");
            // Unlike the load in onCreate, this refresh shows no dialog and does not set
            // mSyncInProgress.
            mArticlesLoader.loadLatestWithToast();
        }

        else if(id == R.id.menu_item_share)
        {
            callShareIntent();
        }

        // Every item, handled here or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Sends a fixed promotional text through a chooser, closing the drawer before leaving the
        // screen.
        if(id == R.id.app_share)
        {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi There, Do you read news but find it hard to get the complete picture? Download NewsOwl now to read news with it's background. I use it and it's a bliss !! https://play.google.com/store/apps/details?id=com.welbelia.newsowl");
            sendIntent.setType("text/plain");

            mDrawerLayout.closeDrawer(Gravity.START);
            startActivity(Intent.createChooser(sendIntent, "share via"));
        }

        else {

            Log.v(LOG_TAG, "trigger sync from menu item select");

            // The category is stored before loadCategory so that, once the result arrives,
            // setPrimaryItem reads the matching sync flag. The drawer is closed in onLoadFinished
            // for category reloads, not here. Ids outside these cases change nothing but still
            // return true.
            if (id == R.id.category_all) {
                mCurrentCategory = 0;
                mArticlesLoader.loadCategory(0);
            } else if (id == R.id.category_india) {
                mCurrentCategory = 1;
                mArticlesLoader.loadCategory(1);
            } else if (id == R.id.category_world) {
                mCurrentCategory = 2;
                mArticlesLoader.loadCategory(2);
            } else if (id == R.id.category_sports) {
                mCurrentCategory = 3;
                mArticlesLoader.loadCategory(3);
            } else if (id == R.id.category_business) {
                mCurrentCategory = 4;
                mArticlesLoader.loadCategory(4);
            } else if (id == R.id.category_technology) {
                mCurrentCategory = 5;
                mArticlesLoader.loadCategory(5);
            } else if (id == R.id.category_entertainment) {
                mCurrentCategory = 6;
                mArticlesLoader.loadCategory(6);
            }
        }

        // Returning true lets the navigation view show the tapped item as selected.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // loader callbacks for article loader
    private LoaderManager.LoaderCallbacks<LoaderResult> loaderCallbacks
            = new LoaderManager.LoaderCallbacks<LoaderResult>()
    {
        @Override
        public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
            // Built with the application context, so the loader does not hold a reference to this
            // activity.
            return new ArticleListLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult data) {
            // initialize current page
            mCurrSelectedArticle = -1;

            // check if data is null
            if(data.data == null || data.articleCount == 0)
            {
                articlesCursor = data.data;
                NUM_PAGES = 0;
                // getItemPosition returns POSITION_NONE, so each notify drops the live fragments
                // and rebuilds any still needed from the current cursor.
                mPagerAdapter.notifyDataSetChanged();
                mPager.setCurrentItem(0, false);
                mPagerAdapter.notifyDataSetChanged();

                // set initial id as 0 because no articles are there
                mHighestArticleId = 0;

                Log.v(LOG_TAG, "From case 1");

                // if reload is due to category change, close the drawer and fetch the latest articles
                if(data.isCategoryReload)
                {

                    mDrawerLayout.closeDrawer(Gravity.START);

                    // Without network the empty pager stays as is and no fetch starts.
                    if (AppController.getInstance().isConnectedToNetwork()) {
                        showLoadingDialog();

                        Log.v(LOG_TAG, "From case 1 trigger load with progress");

                        mArticlesLoader.loadLatestWithProgress();
                    }
                }
            }

            // no articles shown yet or category changed, replace the data and go to the first page
            else if(articlesCursor == null || articlesCursor.getCount() == 0 || data.isCategoryReload) {

                // Second case: first data, an empty screen, or a category switch; the cursor is
                // replaced whole and the reader starts at the first card.
                articlesCursor = data.data;
                NUM_PAGES = articlesCursor.getCount();
                mPagerAdapter.notifyDataSetChanged();
                mPager.setCurrentItem(0, false);
                mPagerAdapter.notifyDataSetChanged();

                if (data.articleCount != 0)
                    mHighestArticleId = data.highestArticleId;

                Log.v(LOG_TAG, "From case 2");

                // if reload is due to category change, close the drawer and fetch the latest articles
                if(data.isCategoryReload)
                {

                    mDrawerLayout.closeDrawer(Gravity.START);

                    if (AppController.getInstance().isConnectedToNetwork()) {
                        showLoadingDialog();

                        Log.v(LOG_TAG, "From case 2 trigger load with progress");

                        mArticlesLoader.loadLatestWithProgress();
                    }
                }
            }

            else
            {
                // if the number of articles is different from current view
                // update view, else no view update is required
                mTempLoaderResult = data;

                // Third case: a refresh or next-batch result for a list already on screen.
                int newArticleCount = mTempLoaderResult.articleCount;

                int oldArticleCount = articlesCursor.getCount();

                // get the highest article id of newly loaded data
                int newHighestArticleId = mTempLoaderResult.highestArticleId;

                // get the highest article id of old loaded data
                int oldHighestArticleId = mHighestArticleId;

                // old position of pager
                int currPagerPosition = mPager.getCurrentItem();

                // Only the row counts are compared; with equal counts the old cursor and page stay
                // in use.
                if(oldArticleCount == newArticleCount)
                {
                    // same number of articles, view is left unchanged
                }

                else
                {
                    // loader performed for fetching new articles
                    // change the data and notify PagerAdapter

                    Log.v(LOG_TAG, "From case 3");

                    // NUM_PAGES is updated before notifying because the adapter reads getCount
                    // during the notify.
                    NUM_PAGES = newArticleCount;
                    articlesCursor = mTempLoaderResult.data;

                    // set highest article id to newly received value
                    mHighestArticleId = newHighestArticleId;

                    mPagerAdapter.notifyDataSetChanged();
                    mPagerAdapter.notifyDataSetChanged();

                    // if newly highest article id is different from old article id
                    // that means new articles were added to article list
                    if (newHighestArticleId != oldHighestArticleId)
                    {
                        Log.v(LOG_TAG, "Load new complete, currPosition : " + currPagerPosition);
                        mPager.setCurrentItem(0, false);

                        // Shown only for a positive difference; exactly one new card uses the
                        // singular text.
                        if (newArticleCount - oldArticleCount > 0) {
                            String endString = " new articles fetched";

                            if((newArticleCount - oldArticleCount) == 1)
                                endString = " new article fetched";

                            Snackbar snackbar = Snackbar
                                    .make(findViewById(R.id.main_view), (newArticleCount - oldArticleCount) + endString, Snackbar.LENGTH_SHORT);

                            snackbar.show();
                        }
                    }

                    else
                    {
                        // maintain scroll position
                        Log.v(LOG_TAG, "Load next / sync with no new data complete, currPosition : " + currPagerPosition);
                        mPager.setCurrentItem(currPagerPosition, false);
                    }

                }
            }

            // Cleared after every result, so setPrimaryItem may start the next batch again.
            mSyncInProgress = false;

            // Only results flagged removeProgressWindow close the dialog, and only if it is
            // showing.
            if(data.removeProgressWindow)
            {
                if (progressDialog != null && progressDialog.isShowing()) {
                    dismissLoadingDialog();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {
            // With NUM_PAGES at 0 the adapter will not touch the dropped cursor.
            NUM_PAGES = 0;
            articlesCursor = null;
        }
    };

    /**
     * Deletes every stored article through the loader; the View argument is not read.
     */
    public void buttonClick(View view)
    {
        mArticlesLoader.deleteAllArticles();
    }

    /**
     * Builds a sample notification with an image and posts it through ImageNotifcation's async
     * task.
     */
    public void buttonClick1(View view)
    {
        ImageNotifcation smallImageNotification = new ImageNotifcation(this, "Title", "Message", "http://api.androidhive.info/images/sample.jpg");

        // notify the image notification - via async task
        smallImageNotification.execute();
    }

    /**
     * Same as buttonClick1 but with long message text, to see it wrap.
     */
    public void buttonClick2(View view)
    {
        ImageNotifcation smallImageNotification = new ImageNotifcation(this, "Hello", "This is a test and this is a long line of text and this should wrap across many lines and tell us what to do", "asd");

        // notify the image notification - via async task
        smallImageNotification.execute("1'");
    }

    private void showLoadingDialog()
    {
        // Not cancelable, so the dialog stays until dismissLoadingDialog runs, either after a
        // flagged load result or when the share task ends.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading");
        progressDialog.show();
    }

    private void dismissLoadingDialog()
    {
        progressDialog.dismiss();
    }

    /**
     * Shows each local "serverError" broadcast's message as a toast, and for one specific message
     * returns the pager to the first card.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

                // use the name of the intent to get the message received
                String action = intent.getAction();

                String message = intent.getStringExtra("message");

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                // if no new articles were fetched from server, go back to the first page

                if(message == "No New Articles")
                {
                    mPager.setCurrentItem(0);
                }
        }
    };

    // pager adapter to swipe between fragments
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a new fragment for each position from the cursor row at that index; columns are
         * read by fixed index, so they must match the column order of the loader's query.
         */
        @Override
        public Fragment getItem(int position) {
            ArticleListFragment articleListFragment = new ArticleListFragment();
            articlesCursor.moveToPosition(position);

            Log.v("AricleList", "Get item : " + articlesCursor.getInt(0) + ", required sync " + articlesCursor.getInt(9));

            // read the article columns by index
            Bundle args = new Bundle();
            try {

                args.putInt("articleId", articlesCursor.getInt(0));
                args.putString("articleTitle", articlesCursor.getString(1));
                args.putString("articleSummary", articlesCursor.getString(4));
                args.putString("articleImage", articlesCursor.getString(11));
                args.putString("articleCategory", articlesCursor.getString(6));

                // get sync details as a variable

                boolean isSyncRequired = articlesCursor.getInt(9) == 1;

                args.putBoolean("articleRequireSync", isSyncRequired);
                args.putInt("articleNextSyncId", articlesCursor.getInt(8));
                args.putString("articlePublished", articlesCursor.getString(3));
                args.putString("articleCurator", articlesCursor.getString(2));

                // Columns 12 to 14 hold the category's highest id, lowest id and category sync
                // flag, used when a category other than all is shown.
                args.putInt("articleCategoryHighestId", articlesCursor.getInt(12));
                args.putInt("articleCategoryLowestId", articlesCursor.getInt(13));
                args.putBoolean("articleCategorySyncRequired", articlesCursor.getInt(14) == 1);

                articleListFragment.setArguments(args);

            } catch(Exception e) {
            }
            return articleListFragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged recreate all fragments, so no card
            // keeps data from a replaced cursor.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // set current share text (the card's view, which makes it, may come after its first call)
            if(object != null)
                mCurrShareText = ((ArticleListFragment) object).mShareText;

            // The pager calls this repeatedly for the same page; the position check sends one view
            // event and at most one next-batch request per change of page.
            if(mCurrSelectedArticle != position)
            {
                mCurrSelectedArticle = position;

                // if sync is in progress, fragment has been preloaded don't update anything
                if(!mSyncInProgress)
                {
                    ArticleListFragment currentArticle = (ArticleListFragment) object;

                    // track article viewed by user
                    if (currentArticle != null && currentArticle.mArticleId != null) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Article")
                                .setAction("ViewSummary")
                                .setLabel("Article" + currentArticle.mArticleId)
                                .setValue(1)
                                .build());
                    }

                    // trigger sync of next articles if sync is required
                    if(currentArticle != null && mCurrentCategory == 0 && currentArticle.mRequireSync)
                    {
                        mSyncInProgress = true;

                        Log.v(LOG_TAG, "trigger next sync from pager");
                        mArticlesLoader.loadNextArticles(currentArticle.mNextArticleToSync);
                    }
                    else if(currentArticle != null && mCurrentCategory != 0 && currentArticle.mRequireCategorySync)
                    {
                        mSyncInProgress = true;

                        Log.v(LOG_TAG, "trigger next sync from pager");
                        mArticlesLoader.loadNextArticles(currentArticle.mNextCategoryArticleToSync);
                    }
                }
            }
        }
    }

    /**
     * Smallest scale of a page entering from the right: 0.85 at position 1, rising to 1 at
     * position 0.
     */
    private static final float MIN_SCALE = 0.85f;

    // custom view pager animations
    private class DepthPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset from the centred page in page widths: -1 one page
            // left, 0 centred, 1 one page right.
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Pages leaving to the left are reset to plain sliding, undoing any scale or
                // offset left from the other branch.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    public void callShareIntent()
    {
        // The text is whatever setPrimaryItem last stored; it is null before any page becomes
        // primary.
        new CreateShareContentAsync().execute(mCurrShareText) ;
    }

    /**
     * onPreExecute runs on the UI thread, where the view can be drawn into a bitmap;
     * doInBackground only compresses and writes it, and onPostExecute closes the dialog and opens
     * the chooser.
     */
    private class CreateShareContentAsync extends AsyncTask<String, Integer, Intent>
    {
        Bitmap bm;

        @Override
        protected void onPreExecute() {

            showLoadingDialog();

            bm = screenShot(findViewById(R.id.view_pager_holder));
        }

        @Override
        protected Intent doInBackground(String... params) {

            // The same file name is used for every share, so each screenshot replaces the previous
            // one.
            File file = saveBitmap(bm, "share_screenshot.jpg");

            // The image is passed as a file URI in the app's external files directory, with a read
            // grant flag added to the intent.
            Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));

            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, params[0]);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            return share;
        }

        @Override
        protected void onPostExecute(Intent result) {

            dismissLoadingDialog();

            startActivity(Intent.createChooser(result, "share via"));

        }
    }

    /**
     * The bitmap matches the view's current size and the view draws itself into it, so this must
     * run after layout on the UI thread; a zero width or height makes createBitmap throw.
     */
    private Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    private File saveBitmap(Bitmap bm, String fileName){
        final String path = getExternalFilesDir(null).getAbsolutePath();
        File dir = new File(path);
        // The directory is created only if it does not exist yet.
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dir, fileName);
        // An old file is deleted first; the stream is also opened without append, so no old bytes
        // remain.
        if(file.exists()){
            file.delete();
        }
        try {
            FileOutputStream fOut = new FileOutputStream(file, false);
            // JPEG at quality 90. A write error is only printed, and the file is returned either
            // way.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    private void checkForAppUpdate()
    {
        // Hands the update check to the UpdateChecker library, started from onCreate.
        UpdateChecker checker = new UpdateChecker(this);
        checker.start();
    }

    private void registerReceiver(){
        // Listens for the local "registrationComplete" broadcast, once per registered period.
        if(!isGcmReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isGcmReceiverRegistered = true;
        }
    }

    private void createTutorialView(int id)
    {
        // Both usage ids are reset to false in the intro preferences before building a view, so
        // either hint can be shown again on this launch.
        SharedPreferences prefs = getSharedPreferences(
                "material_intro_preferences", 0);
        prefs.edit().putBoolean("swipe_card", false).apply();
        prefs.edit().putBoolean("tap_for_details", false).apply();

        // Id 1 is the swipe hint after a 500 ms delay, id 0 the tap hint at once; any other id
        // shows nothing.
        if(id == 1) {

            new MaterialIntroView.Builder(this)
                    .setMaskColor(Color.argb(180, 10, 10, 10))
                    .enableIcon(false)
                    .setFocusGravity(FocusGravity.RIGHT)
                    .setFocusType(Focus.MINIMUM)
                    .setDelayMillis(500)
                    .enableFadeAnimation(true)
                    .setInfoText("Swipe right to go to next article")
                    .setTarget(mPager)
                    .setUsageId("swipe_card")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String s) {

                        }
                    })
                    .show();
        } else if(id == 0) {

            new MaterialIntroView.Builder(this)
                    .setMaskColor(Color.argb(180, 10, 10, 10))
                    .enableDotAnimation(true)
                    .enableIcon(false)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.MINIMUM)
                    .setDelayMillis(0)
                    .enableFadeAnimation(true)
                    .setInfoText("Tap anywhere to read more about the article")
                    .setTarget(mPager)
                    .setUsageId("tap_for_details")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String s) {
                            // Clicking the tap hint, reported with its usage id, opens the swipe
                            // hint next, so the two run in order.
                            if(s == "tap_for_details")
                            {
                                createTutorialView(1);
                            }
                        }
                    })
                    .show();
        }
    }
}
