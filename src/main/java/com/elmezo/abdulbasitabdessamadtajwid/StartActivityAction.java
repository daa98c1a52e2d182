package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run; handed to {@link AdLoader#showInterstitial} to run after the ad.
 */
public class StartActivityAction implements Runnable {
    private final Context context;
    private final Intent intent;

    public StartActivityAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        if (!(context instanceof Activity)) {
            // Starting from a non-activity context needs a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
