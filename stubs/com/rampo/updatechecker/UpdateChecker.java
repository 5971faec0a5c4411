package com.rampo.updatechecker;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the Play Store update check: the store can't be asked here, so there is never an update. */
public class UpdateChecker {

    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        Log.i("UpdateChecker", activity.getPackageName() + ": no update available");
    }
}
