package com.welbelia.newsowl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbelia.newsowl.data.Article;
import com.welbelia.newsowl.data.ArticlesDbOps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.ArticlesBackend;

/** Starts the backend stand-in on a copy of its data file and points the JVM's proxy setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected File data;
    protected ArticlesBackend backend;
    protected ArticleList activity;
    protected ViewPager pager;

    @Before
    public void startBackend() throws Exception {
        // Each test gets its own copy, so articles a test appends never reach the shared file or
        // the next test.
        data = File.createTempFile("articles", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already made the target, and a
        // plain copy would fail on it.
        Files.copy(new File("stubs/backend/articles.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the OS pick a free port; getPort gives the one actually bound.
        backend = new ArticlesBackend(0, data);
        // Plain http requests from the app then go to the local server whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        // Robolectric makes a new application for each test, the support library's singleton keeps the first
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
    }

    @After
    public void stopBackend() {
        backend.stop();
        data.delete();
    }

    /** Stores the backend's article of the given id the way the loader stores it. */
    protected void storeArticle(int id) throws Exception {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("{\"welbeliaID\":" + id + ",")) {
                // The trailing comma keeps id 1 from matching the line of id 12.
                new ArticlesDbOps(RuntimeEnvironment.getApplication()).open()
                        .insertArticle(new Article(new JSONObject(line.replaceAll(",$", ""))));
            }
        }
    }

    /** Launches ArticleList and waits until the first sync shows its newest card. */
    protected void launchAndSync() throws Exception {
        activity = Robolectric.buildActivity(ArticleList.class).setup().get();
        pager = activity.findViewById(R.id.pager);
        // The adapter can count pages before the first card's view is drawn, so this also waits
        // for its title to show.
        idleUntil(() -> pager.getAdapter().getCount() > 0 && findText(pager, cardTitles(pager).get(0)) != null);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked after each looper pass and at least once. At 20 ms a sleep,
        // that is about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The sleep gives background threads time to post their results to the main looper.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in 10 s");
    }

    /** The first activity the given one started of the given class, or null. */
    public static Intent startedActivity(Activity from, Class<?> started) {
        Intent intent;
        do {
            // Each call consumes one intent, so intents of other classes skipped here are lost to
            // later calls.
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(started.getName()));
        return intent;
    }

    /** The card titles in pager order, as the pager's adapter hands them to its fragments. */
    public static List<String> cardTitles(ViewPager pager) {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles are read from fragment arguments, not from views, so pages that are not laid
            // out yet count too.
            titles.add(adapter.getItem(i).getArguments().getString("articleTitle"));
        }
        return titles;
    }

    /** The shown view under root whose text contains the given text, or null. */
    public static TextView findText(View root, String text) {
        // Views that are not shown count as absent, so a hidden hint or card reads as null.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
