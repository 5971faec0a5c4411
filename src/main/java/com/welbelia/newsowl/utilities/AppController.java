/*
 * An Application subclass that serves as the process-wide holder: onCreate publishes the instance
 * for getInstance, and callers reach a lazily built analytics tracker, a lazily built Volley
 * request queue, a connectivity check and a Play services check through it. getInstance returns
 * null until the system has run onCreate.
 */
package com.welbelia.newsowl.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class AppController extends Application {

    private static final String LOG_TAG = AppController.class.getSimpleName();

    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public synchronized Tracker getDefaultTracker() {
        // The tracker is built on the first call and reused afterwards; synchronized keeps two
        // threads from building two of them.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }

    public boolean isConnectedToNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when there is no active network at all, and also when one exists but is not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // The queue is created on first use from the application context, not the caller's, so it
        // outlives any single activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(req);
    }

    public boolean checkPlayServices(Activity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(LOG_TAG, "Google Play services unavailable : " + resultCode);
            return false;
        }
        return true;
    }
}
