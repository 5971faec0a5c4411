/*
 * Checks ExpandedArticle on article 12 of the backend data: the node sections, the overview laid
 * over the root view, the hints, section taps that scroll, the sources toggle and recreation. open
 * stores the article locally first, so the screen reads it from the database, and it waits until
 * the overview is on screen. overview and full look up the two layers each test asserts on.
 */
package com.welbelia.newsowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FullArticleTest extends AppTestBase {

    private ActivityController<ExpandedArticle> controller;

    /** Stores article 12 of the backend's data the way the loader stores it, and opens it. */
    private ExpandedArticle open() throws Exception {
        // The article is stored before launch because the intent carries only its id.
        storeArticle(12);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpandedArticle.class).putExtra("articleId", 12);
        controller = Robolectric.buildActivity(ExpandedArticle.class, intent).setup();
        ExpandedArticle article = controller.get();
        idleUntil(() -> overview(article) != null);
        return article;
    }

    private static ViewGroup overview(ExpandedArticle article) {
        ViewGroup root = article.findViewById(R.id.expandedActivityRootView);
        // The root gets a second child only when the overview is laid on top; the last child is
        // the overview, otherwise null.
        return root.getChildCount() > 1 ? (ViewGroup) root.getChildAt(root.getChildCount() - 1) : null;
    }

    private static View full(ExpandedArticle article) {
        return article.findViewById(R.id.fullArticleContainer);
    }

    @Test
    public void tapOnCardOpensItsArticle() throws Exception {
        launchAndSync();
        ((View) findText(pager, "Budget raises spending on rail").getParent().getParent()).performClick();
        assertEquals(12, startedActivity(activity, ExpandedArticle.class).getIntExtra("articleId", 0));
    }

    @Test
    public void showsArticleAndOverviewAndBackCloses() throws Exception {
        ExpandedArticle article = open();
        View full = full(article);
        assertNotNull(findText(full, "Budget raises spending on rail"));
        assertTrue(((TextView) full.findViewById(R.id.articlePulishedOn)).length() > 0);
        ViewGroup nodes = full.findViewById(R.id.nodes_container);
        // Article 12 has three nodes; only the first has an image, and the third's body is loaded
        // as HTML into its WebView.
        assertEquals(3, nodes.getChildCount());
        assertEquals("What next", ((TextView) nodes.getChildAt(2).findViewById(R.id.node_heading_textview)).getText().toString());
        assertTrue(shadowOf((WebView) nodes.getChildAt(2).findViewById(R.id.node_content_webview)).getLastLoadData().data.contains("<li>Who decides</li>"));
        assertEquals(View.VISIBLE, nodes.getChildAt(0).findViewById(R.id.node_image).getVisibility());
        assertEquals(View.GONE, nodes.getChildAt(1).findViewById(R.id.node_image).getVisibility());

        ViewGroup overview = overview(article);
        assertNotNull(findText(overview, "Background"));
        assertNotNull(findText(overview, "How it came to this"));
        assertNotNull(findText(article.getWindow().getDecorView(), "Tap on any section to read in depth"));

        // Pressing home must close the activity.
        shadowOf(article).clickMenuItem(android.R.id.home);
        assertTrue(article.isFinishing());
    }

    @Test
    public void sectionTapHidesOverviewAndScrollsThereThenFabShowsItAgain() throws Exception {
        open();
        // The second open finds the "Tap on any section" hint gone, since it shows only the first
        // time.
        ExpandedArticle article = open();
        assertNull(findText(article.getWindow().getDecorView(), "Tap on any section"));
        ListView rows = overview(article).findViewById(R.id.nodes_list_view);
        // Tapping row 1 hides the overview's main view and scrolls the full article away from the
        // top.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        View map = overview(article).findViewById(R.id.main_view);
        idleUntil(() -> map.getVisibility() == View.INVISIBLE);
        NestedScrollView scroll = full(article).findViewById(R.id.nestedScrollView);
        idleUntil(() -> scroll.getScrollY() > 0);
        assertNotNull(findText(article.getWindow().getDecorView(), "Click to show / hide overview anytime"));

        full(article).findViewById(R.id.fab).performClick();
        // The FAB brings back a visible main view that is a different view from the hidden one.
        idleUntil(() -> overview(article).findViewById(R.id.main_view).getVisibility() == View.VISIBLE
                && overview(article).findViewById(R.id.main_view) != map);
    }

    @Test
    public void recreatedArticleKeepsOneFullArticleThatSectionTapsScroll() throws Exception {
        open();
        // After recreation onCreate takes the restored fragment instead of adding a new one, so
        // the container holds one child and onNodeSelected reaches the fragment that is on screen.
        controller.recreate();
        ExpandedArticle article = controller.get();
        idleUntil(() -> overview(article) != null);
        assertEquals(1, ((ViewGroup) full(article)).getChildCount());
        article.onNodeSelected(2);
        NestedScrollView scroll = full(article).findViewById(R.id.nestedScrollView);
        idleUntil(() -> scroll.getScrollY() > 0);
    }

    @Test
    public void sourcesTitleTogglesSourcesList() throws Exception {
        ExpandedArticle article = open();
        View sources = full(article).findViewById(R.id.sources_list);
        full(article).findViewById(R.id.source_title).performClick();
        assertEquals(View.VISIBLE, sources.getVisibility());
        assertNotNull(findText(sources, "Daily Ledger"));
        TextView link = ((ViewGroup) sources).getChildAt(0).findViewById(R.id.source_article);
        assertEquals("http://articles-backend.example/source/12",
                ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());
        // Gives the first toggle 200 ms of real time and a looper pass before the second tap.
        Thread.sleep(200);
        idleUntil(() -> true);
        full(article).findViewById(R.id.source_title).performClick();
        idleUntil(() -> sources.getVisibility() == View.GONE);
    }
}
