/*
 * Defers one startActivity call: the context and intent are kept until run(), so code that runs it
 * later, such as AdLoader.showInterstitial after the ad, opens the screen then.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity from the screen that made it when run; handed to
 * {@link AdLoader#showInterstitial} to run after the ad.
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
        context.startActivity(intent);
    }
}
