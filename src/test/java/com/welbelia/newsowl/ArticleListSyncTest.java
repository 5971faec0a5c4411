package com.welbelia.newsowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;

import com.welbelia.newsowl.data.ArticlesContract.ArticleEntry;
import com.welbelia.newsowl.data.ArticlesDbOps;
import com.welbelia.newsowl.loaders.ArticleListLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ArticleListSyncTest extends AppTestBase {

    private FragmentStatePagerAdapter adapter() {
        return (FragmentStatePagerAdapter) pager.getAdapter();
    }

    /**
     * Inserts the article by replacing each newline followed by the closing bracket with a comma,
     * the article and the bracket again, so the file must end its array on a line of its own; if
     * that text is absent, nothing is added and no error is raised.
     */
    private void addArticle(int id, int category, int categoryId) throws Exception {
        String article = "{\"welbeliaID\":" + id + ",\"isValid\":true,\"Title\":\"Story " + id + "\",\"Category\":"
                + category + ",\"CategoryID\":" + categoryId + ",\"DateTime\":\"1/12/2026 9:0\",\"BannerImage\":\"http://articles-backend.example/b.jpg\"}";
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.replace("\n]", ",\n" + article + "\n]").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void launchShowsNewestFiveCards() throws Exception {
        launchAndSync();
        assertEquals(Arrays.asList("Budget raises spending on rail", "Ceasefire talks resume in Geneva",
                "Film festival names its jury", "Football league opens with a derby", "Heat wave warning for the north"),
                cardTitles(pager));
        assertNotNull(findText(pager, "India"));
        assertNotNull(findText(pager, "Asha Rao"));
        // the batch leaves a hole below it: its three oldest cards fetch the older batch
        for (int i = 0; i < 5; i++) {
            // Only cards 2, 3 and 4 carry articleRequireSync, so landing on card 2 is the first
            // point where an older batch is fetched.
            assertEquals(i >= 2, adapter().getItem(i).getArguments().getBoolean("articleRequireSync"));
        }
        // The latest dialog must be closed once the sync has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The screen view is checked through the log Robolectric keeps under the GAv4 tag.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log -> log.msg.contains("screen=ArticlesList")));
    }

    @Test
    public void launchOfflineToastsNoNetworkAndDestroyedListToastsNoMore() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the launch see no connection, and setup alone must raise the
        // toast without any idling.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<ArticleList> list = Robolectric.buildActivity(ArticleList.class).setup();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());

        list.pause().stop().destroy();
        // Clears earlier toasts so the count below holds only toasts raised after the list is
        // destroyed.
        ShadowToast.reset();
        // sendBroadcastSync delivers at once, so a zero count means the destroyed list no longer
        // reacts to serverError.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent("serverError").putExtra("message", "No network connection"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void serverDownToastsThroughServerError() throws Exception {
        // With the backend stopped before launch, the sync request fails and must end in the same
        // "No network connection" toast as the offline case.
        backend.stop();
        Robolectric.buildActivity(ArticleList.class).setup();
        idleUntil(() -> "No network connection".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshFetchesNewArticlesOrToastsNone() throws Exception {
        launchAndSync();
        pager.setCurrentItem(1);
        addArticle(13, 2, 5);
        addArticle(14, 3, 3);
        // Articles 13 and 14 were added after the first sync, so refresh brings the count from 5
        // to 7 and Story 14, the higher id, becomes card 0.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idleUntil(() -> pager.getAdapter().getCount() == 7);
        assertEquals("Story 14", cardTitles(pager).get(0));
        // Card 1 is Story 13, which must not carry the flag that fetches an older batch.
        assertFalse(adapter().getItem(1).getArguments().getBoolean("articleRequireSync"));
        // Refresh moves the pager back to card 0 even though it was on card 1.
        assertEquals(0, pager.getCurrentItem());
        // The count of new articles is looked up as shown text anywhere in the window, not as a
        // toast.
        idleUntil(() -> findText(activity.getWindow().getDecorView(), "2 new articles fetched") != null);

        // A second refresh finds nothing above Story 14, so only the toast follows.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idleUntil(() -> "No New Articles".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstGoesBackToPageZero() throws Exception {
        launchAndSync();
        pager.setCurrentItem(1);
        shadowOf(activity).clickMenuItem(R.id.action_first);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void swipingOntoFlaggedCardFetchesOlderBatch() throws Exception {
        launchAndSync();
        pager.setCurrentItem(1);
        // A condition that is always true runs the main looper once, so the move to card 1 is
        // handled before card 2 is selected.
        idleUntil(() -> true);
        pager.setCurrentItem(2);
        // Card 2 is the first flagged card; the count goes from 5 to 10, one older batch of five,
        // while the current card stays at 2.
        idleUntil(() -> pager.getAdapter().getCount() == 10);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Central bank holds the repo rate", cardTitles(pager).get(5));
    }

    @Test
    public void olderBatchFlagsEachCategorysHoleFromThatCategory() throws Exception {
        // World's 2nd article is stored: the batch's World article (its 3rd) has no hole below,
        // its Sports article (Sports' 2nd) has one
        storeArticle(6);
        // The loader stores asynchronously, so the test waits until article 7 appears before
        // reading the flags of articles 11 and 9.
        new ArticleListLoader(RuntimeEnvironment.getApplication()).loadNextArticles(12, false);
        ArticlesDbOps db = new ArticlesDbOps(RuntimeEnvironment.getApplication()).open();
        idleUntil(() -> db.getArticle(7).getCount() == 1);
        assertEquals(0, categorySyncFlag(db, 11));
        assertEquals(1, categorySyncFlag(db, 9));
    }

    /**
     * Reads COLUMN_SYNC_CATEGORY_ON_FOCUS of one article; the id must be stored, since the
     * cursor's first row is read without checking moveToFirst.
     */
    private static int categorySyncFlag(ArticlesDbOps db, int id) {
        Cursor article = db.getArticle(id);
        article.moveToFirst();
        return article.getInt(article.getColumnIndex(ArticleEntry.COLUMN_SYNC_CATEGORY_ON_FOCUS));
    }

    @Test
    public void categoryShowsOnlyItsCardsAndFetchesItsLatest() throws Exception {
        launchAndSync();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // The handler is called directly rather than through a tap on the drawer.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.category_india));
        // The count first reaches 2 from the India cards already stored, then 4 once the
        // category's fetch adds two more cards after them.
        idleUntil(() -> pager.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Budget raises spending on rail", "Heat wave warning for the north"), cardTitles(pager));
        idleUntil(() -> pager.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Budget raises spending on rail", "Heat wave warning for the north",
                "New metro line opens in Pune", "Monsoon session of Parliament opens"), cardTitles(pager));
    }
}
