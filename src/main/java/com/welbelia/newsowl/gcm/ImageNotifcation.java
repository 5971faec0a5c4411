/*
 * Posts a text notification with a given title and message once the AsyncTask completes, and
 * tapping it opens ArticleList. The constructor stores the context and strings. onPostExecute runs
 * on the UI thread and builds and shows the notification; it does not read the Bitmap it receives.
 */
package com.welbelia.newsowl.gcm;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.welbelia.newsowl.ArticleList;
import com.welbelia.newsowl.R;

public class ImageNotifcation extends AsyncTask<String, Void, Bitmap> {

    private Context mContext;
    private String title, message, imageUrl;

    public ImageNotifcation(Context mContext, String title, String message, String imageUrl) {
        super();
        this.mContext = mContext;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return null;
    }

    /**
     * The deprecation suppression covers Resources.getColor(int), which the builder's setColor
     * call uses.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(16)
    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);

        Intent intent = new Intent(mContext, ArticleList.class);
        intent.putExtra("key", "value");
        // Request code 100 with FLAG_ONE_SHOT lets this PendingIntent fire only once, so a second
        // tap on the same notification launches nothing.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 100, intent, PendingIntent.FLAG_ONE_SHOT);

        //this is a NotificationManagerCompat
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);

        // BigTextStyle repeats the message so a long text can be expanded instead of being cut to
        // one line.
        android.app.Notification notification = new NotificationCompat.Builder(mContext)
                .setContentIntent(pIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(mContext.getResources().getColor(R.color.colorAccent))
                .setSmallIcon(R.drawable.ic_newsowl_vector)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();

        //show the notification
        notificationManager.notify(1, notification);
    }

}
