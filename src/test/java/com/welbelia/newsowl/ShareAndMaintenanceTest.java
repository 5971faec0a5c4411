/*
 * Checks sharing and the maintenance handlers of ArticleList after the first sync. sharedIntent
 * pulls started activities until it finds a chooser and returns the intent it wraps; notification
 * reads the first notification posted. buttonClick empties the pager and the database, and
 * buttonClick1 and buttonClick2 post notifications whose titles are checked.
 */
package com.welbelia.newsowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;

import com.welbelia.newsowl.data.ArticlesDbOps;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class ShareAndMaintenanceTest extends AppTestBase {

    private Intent sharedIntent() throws Exception {
        // A one-element array lets the lambda hand back the intent; started activities that are
        // not choosers are consumed and dropped.
        Intent[] chooser = new Intent[1];
        idleUntil(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            chooser[0] = started;
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction());
        });
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void shareArticleSendsScreenshotAndText() throws Exception {
        launchAndSync();
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent send = sharedIntent();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Budget raises spending on rail - Shared via NewsOwl"));
        // The screenshot file in external files storage must be the one shared, and it must not be
        // empty.
        File screenshot = new File(activity.getExternalFilesDir(null), "share_screenshot.jpg");
        assertEquals(Uri.fromFile(screenshot), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(screenshot.length() > 0);
    }

    @Test
    public void shareAppSendsInvitation() throws Exception {
        launchAndSync();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.app_share));
        assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi There, Do you read news"));
    }

    @Test
    public void maintenanceHandlersDeleteArticlesAndNotify() throws Exception {
        launchAndSync();
        // Clearing the articles empties the pager as well as the table.
        activity.buttonClick(null);
        idleUntil(() -> pager.getAdapter().getCount() == 0);
        assertEquals(0, new ArticlesDbOps(activity).open().getAllArticles(0).getCount());

        activity.buttonClick1(null);
        idleUntil(() -> notification() != null && "Title".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Message", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ArticleList.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        activity.buttonClick2(null);
        // notification reads only the first notification, so Hello must take that place.
        idleUntil(() -> "Hello".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
    }
}
