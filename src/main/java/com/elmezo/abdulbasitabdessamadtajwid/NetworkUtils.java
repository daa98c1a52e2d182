/*
 * Keeps one application Context in a static field so that code without a Context can ask whether a
 * network is connected or shared storage is mounted. Until setApplicationContext has run, the
 * network check answers false.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for code that holds no Context.
 */
public final class NetworkUtils {

    /**
     * Set when AudioCacheService starts; the cache map and these checks hold no Context of their own.
     */
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void setApplicationContext(Context context) {
        // Stores the application context rather than the one passed in, so a short-lived activity
        // or service is not held alive by this static field.
        appContext = context.getApplicationContext();
    }

    static Context getApplicationContext() {
        return appContext;
    }

    /**
     * True when there is a connected network. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isAvailable() {
        Context context = getApplicationContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as offline.
        return info != null && info.isConnected();
    }

    /**
     * True when shared storage, which holds the downloaded files, is mounted read-write.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
