/*
 * Fetches a push registration token on IntentService's worker thread and records whether that
 * succeeded under "sentTokenToServer" in the default shared preferences. After either success or
 * an IOException, it sends a local "registrationComplete" broadcast so that a listening screen can
 * react.
 */
package com.welbelia.newsowl.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        // TAG doubles as the name of the worker thread that the IntentService constructor
        // requires.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
            Log.i(TAG, "GCM Registration Token: " + token);
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (IOException e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Writing false on failure lets the broadcast receiver read the real outcome from
            // preferences.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // notify the activity that registration has completed
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
