/*
 * Keeps the screens' ad calls working while showing no ads: loadBanner empties and collapses the
 * slot, showInterstitial runs the follow-up action at once, and reset and onActivityStop hold no
 * state, so they do nothing.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. The original ad library is not part of this build, so nothing is
 * requested or shown: banner slots stay empty and hidden, and an interstitial runs its follow-up
 * action at once. The methods keep the call points of the screens in place.
 */
public final class AdLoader {
    /**
     * Only the static methods are used; no instance is ever made.
     */
    private AdLoader() {
    }

    /**
     * Shows no banner: the slot is emptied and hidden so it takes no space.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Would clear the interstitial state; there is none without an ad service.
     */
    public static void reset() {
    }

    /**
     * Per-screen stop hook of the ad service; nothing is held, so nothing is released.
     */
    public static void onActivityStop(Activity activity) {
    }

    /**
     * No interstitial is shown, so the action runs at once.
     */
    public static void showInterstitial(Activity activity, StartActivityAction action) {
        // The action runs synchronously inside this call, on the caller's thread, so code after
        // showInterstitial in the caller runs after the next screen was already requested.
        action.run();
    }
}
