/*
 * Receives GCM push messages, and while the app is not flagged as running it starts an article
 * sync through ArticleListLoader and sends an analytics event. For notificationType "1" it also
 * posts a sound-playing notification that opens ArticleList with the article id attached. onCreate
 * must run first, because it creates the loader and the analytics tracker that onMessageReceived
 * uses. onDestroy unregisters and stops the loader. The sync writes articles into the database
 * through the loader, and onLoadComplete does nothing with the delivered result.
 */
package com.welbelia.newsowl.gcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.Loader;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GcmListenerService;
import com.welbelia.newsowl.ArticleList;
import com.welbelia.newsowl.R;
import com.welbelia.newsowl.loaders.ArticleListLoader;
import com.welbelia.newsowl.loaders.LoaderResult;
import com.welbelia.newsowl.utilities.AppController;

public class MyGcmListenerService extends GcmListenerService
        implements Loader.OnLoadCompleteListener<LoaderResult> {

    private static final String TAG = "MyGcmListenerService";
    private Tracker mTracker;

    /**
     * Holds the data bundle of the last message handled while the app was not running; the
     * notification text is read back from it.
     */
    Bundle mBundle;
    ArticleListLoader mLoader;

    @Override
    public void onCreate() {
        mLoader = new ArticleListLoader(this);
        // Registers this service as the loader's completion listener under id 2, which the loader
        // hands back with each result; onDestroy removes it again.
        mLoader.registerListener(2, this);

        AppController application = (AppController) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onDestroy() {
        if (mLoader != null) {
            mLoader.unregisterListener(this);
            // cancelLoad drops any pending background load and stopLoading stops further delivery,
            // so no result arrives after the service is gone.
            mLoader.cancelLoad();
            mLoader.stopLoading();
        }
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        // A missing notificationType counts as "0"; only "1" leads to a visible notification
        // below.
        String type = data.getString("notificationType", "0");
        Log.d(TAG, "GCM incoming message : notificationType " + type);

        // When the app is flagged as running, the message is dropped completely: no sync, no
        // analytics event and no notification.
        if (!QuickstartPreferences.isAppRunning) {
            mBundle = data;

            // A missing articleId counts as 0 and selects the latest sync; a non-numeric value
            // makes parseInt throw NumberFormatException.
            int articleId = Integer.parseInt(data.getString("articleId", "0"));

            if (articleId != 0) {
                Log.d(TAG, "GCM trigger sync from article " + articleId);
                // Requests articles starting one id above the pushed one, e.g. articleId 42 gives
                // startId=43; the loader ignores the call if a sync is already running.
                mLoader.loadNextArticles(articleId+1, true);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Notification")
                        .setAction("Received")
                        .setLabel("Article" + articleId)
                        .setValue(1)
                        .build());
            } else {
                // Without an article id the loader fetches the newest articles after its cached
                // latest id.
                Log.d(TAG, "GCM trigger latest sync");
                mLoader.loadLatestArticles(true);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Notification")
                        .setAction("Received")
                        .setLabel("TriggerSync")
                        .setValue(1)
                        .build());
            }

            if (type.equals("1")) {
                String message = mBundle.getString("message");
                // articleId is 0 here when the message carried none.
                sendNotification(message, articleId);
            }
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, Integer articleId) {
        Intent intent = new Intent(this, ArticleList.class);
        // CLEAR_TOP reuses an ArticleList already on the back stack and removes the activities
        // above it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("focusArticleId", articleId);
        // Request code 0 with FLAG_ONE_SHOT means the intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // setAutoCancel removes the notification when the user taps it, and the default
        // notification sound plays when it is posted.
        NotificationCompat.Builder notif = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setContentTitle("NewsOwl")
                .setContentText(message)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setSmallIcon(R.drawable.ic_newsowl_vector)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // Id 1 is also the id ImageNotifcation uses, so each new notification from either class
        // replaces the one already shown.
        notificationManager.notify(1, notif.build());

    }

    @Override
    public void onLoadComplete(Loader<LoaderResult> loader, LoaderResult data) {

    }
}
