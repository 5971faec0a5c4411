/*
 * One process-wide static flag for whether the app runs, initially false.
 */
package com.welbelia.newsowl.gcm;

public class QuickstartPreferences {
    public static boolean isAppRunning = false;
}
