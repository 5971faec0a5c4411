/*
 * Checks push handling: deliver starts MyGcmListenerService with a message on the global topic and
 * waits until five articles are stored, returning them newest first. A message with an articleId
 * stores that article and the four below it and raises a notification that opens ArticleList,
 * while one without an articleId syncs the latest articles silently. The last test follows
 * registration from ArticleList's launch to the sent-token preference and a log line.
 */
package com.welbelia.newsowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welbelia.newsowl.data.ArticlesDbOps;
import com.welbelia.newsowl.gcm.MyGcmListenerService;
import com.welbelia.newsowl.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends AppTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Cursor deliver(Intent message) throws Exception {
        Robolectric.buildService(MyGcmListenerService.class, message.putExtra("from", "/topics/global"))
                .create().startCommand(0, 1);
        ArticlesDbOps db = new ArticlesDbOps(RuntimeEnvironment.getApplication()).open();
        // Both messages are expected to store exactly five articles.
        idleUntil(() -> db.getAllArticles(0).getCount() == 5);
        Cursor stored = db.getAllArticles(0);
        stored.moveToFirst();
        return stored;
    }

    @Test
    public void messageWithArticleIdStoresArticlesBelowItAndNotifies() throws Exception {
        Cursor stored = deliver(new Intent().putExtra("articleId", "8").putExtra("notificationType", "1")
                .putExtra("message", "Central bank holds the repo rate"));
        assertEquals(8, stored.getInt(0));
        stored.moveToLast();
        // Articles 8 down to 4 are stored, the five ids ending at the message's articleId.
        assertEquals(4, stored.getInt(0));

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("NewsOwl", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Central bank holds the repo rate", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ArticleList.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageWithoutArticleIdSyncsLatestWithoutNotification() throws Exception {
        Cursor stored = deliver(new Intent().putExtra("notificationType", "2").putExtra("message", "sync"));
        // Without an articleId the sync starts from the newest article, 12.
        assertEquals(12, stored.getInt(0));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void launchRegistersForPush() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ArticleList.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

        // The started service is run directly with the intent the launch produced.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        // The log line appears only after a main-looper pass, once registration has finished.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("ArticleList").stream()
                .anyMatch(log -> log.msg.equals("GCM Registration token obtained and send to server")));
    }
}
