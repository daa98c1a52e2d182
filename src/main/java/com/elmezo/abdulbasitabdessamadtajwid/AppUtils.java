/*
 * Maps screen classes to their index in R.array.activity_000_classes and that index to a display
 * title, reading the array again on every call. AndromoActivity uses the pair, getSourceId then
 * getSourceName, to label its drawer rows.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the app's top-level screens, which R.array.activity_000_classes lists by fully
 * qualified class name. A screen's source id is its index in that array.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The source id of the screen context belongs to; -1 when it is not listed.
     */
    public static int getSourceId(Context context) {
        return getSourceId(context, context.getClass().getName());
    }

    /**
     * The index of className in R.array.activity_000_classes; -1 when it is not listed.
     */
    public static int getSourceId(Context context, String className) {
        // The first match wins, so a class listed twice always gets its first index; a null
        // className matches nothing and gives -1.
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title of the screen with the given source id: its activity label, or the string
     * "&lt;SimpleName&gt;_activity_title" when the manifest has no such activity. An id outside the
     * array gives the app's name.
     */
    public static String getSourceName(Context context, int sourceId) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (sourceId < 0 || sourceId >= classNames.length) {
            // Also covers the -1 from getSourceId, so an unlisted class is labelled with the app's
            // name.
            return context.getApplicationInfo().loadLabel(packageManager).toString();
        }

        String className = classNames[sourceId];
        try {
            // getActivityInfo throws NameNotFoundException when the class is not declared as an
            // activity of this package, which leads to the fallback below.
            return packageManager.getActivityInfo(new ComponentName(context, className), 0)
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Example: "a.b.EpisodeActivity" gives "EpisodeActivity"; a name without dots gives
            // itself, since lastIndexOf returns -1 and the substring starts at 0.
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            int titleId = context.getResources().getIdentifier(simpleName + "_activity_title",
                    "string", context.getPackageName());
            // getIdentifier returns 0 when no such string exists, and then the bare simple name is
            // shown.
            return titleId != 0 ? context.getString(titleId) : simpleName;
        }
    }
}
