package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a.a(d_3, b());
        PreferenceManager preferenceManager = this.a;
        boolean screenChanged;
        // swap in the inflated screen, detaching the previous one
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        // The message is posted only when the screen actually changed, and not again while one is
        // still pending.
        if (screenChanged && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The cast requires DEFAULT_PLAY_MODE to name a ListPreference. A missing key leaves the
        // field null, and onResume then throws.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            // Matches the registration in onResume, so no change callbacks arrive while the screen
            // is paused.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        Preference preference = a(s);
        // Preferences of other types are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;

            preference.a(listPreference.f());
        }
    }
}
