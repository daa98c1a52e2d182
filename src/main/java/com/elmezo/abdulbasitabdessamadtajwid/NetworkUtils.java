package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.lang.reflect.Method;

/**
 * Network and storage checks for code that holds no Context.
 */
public final class NetworkUtils {

    /**
     * Set by the cache services; used when the process's Application cannot be looked up.
     */
    private static volatile Context appContext;
    private static volatile Method currentApplication;

    private NetworkUtils() {
    }

    static void setApplicationContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
    }

    /**
     * The process's Application (ActivityThread.currentApplication(), which exists before any
     * service of this app runs), else the context the cache services set; null when neither is
     * known.
     */
    static Context getApplicationContext() {
        try {
            if (currentApplication == null) {
                currentApplication = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication");
            }
            Object application = currentApplication.invoke(null);
            if (application instanceof Context) {
                return (Context) application;
            }
        } catch (Exception e) {
            // Falls back to the context set by the services.
        }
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
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when shared storage, which holds the downloaded files, is mounted read-write.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
