/*
 * Runs the default-play-mode flow in one test. The list screen is filled, and its menu opens the
 * preferences screen. The mode is then switched to downloading through the preference's choice
 * dialog. Finally the list's first row opens an episode whose play button must download the file
 * and play the local copy. The list activity stays alive throughout, and the intents it queues are
 * built by hand into the next screens.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The default play mode: chosen on the preferences screen, then followed by an episode's play button. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void chosenPlayModeIsShownStoredAndFollowedByPlay() {
        AppHost host = new AppHost();
        Podcast28669 list = Robolectric.buildActivity(Podcast28669.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // The adapter may arrive after setup, so both the adapter and a non-empty count are
        // polled; row 0 is clicked at the end.
        assertTrue(host.pump(30000, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0));

        // Options menu → Preferences opens the screen, which shows the current mode.
        shadowOf(list).clickMenuItem(R.id.preferences);
        // Robolectric starts no activity itself: the intent the menu queued is read from the
        // list's shadow and built here.
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ListPreference mode = (ListPreference) ((PreferenceFragmentCompat) prefs.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        // "Stream" as the summary means no mode has been stored yet.
        assertEquals("Stream", mode.getSummary().toString());

        // Tap it and pick "Download first": stored, and shown as the summary.
        mode.performClick();
        // The choice dialog is shown through the main looper, so the looper is idled before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, choices.getItemIdAtPosition(1));
        // Idled again so that the stored value and the summary are updated before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(prefs));
        assertEquals("Download first", mode.getSummary().toString());

        // Up closes the screen.
        shadowOf(prefs).clickMenuItem(android.R.id.home);
        assertTrue(prefs.isFinishing());

        // The first episode's play button now downloads it instead of streaming it ...
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Podcast28669_Episode episode = Robolectric.buildActivity(Podcast28669_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TextView status = episode.findViewById(R.id.status_text);
        assertTrue(host.pump(10000, () -> "Not downloaded".equals(status.getText().toString())));
        episode.findViewById(R.id.play).performClick();
        AudioService audio = host.service(AudioService.class.getName());

        // ... and plays the local copy once it is there.
        assertTrue(host.pump(10000, () -> audio.playbackState == AudioService.PlaybackState.Playing));
        assertTrue(audio.isPlayingLocal());
        assertEquals("Playing", status.getText().toString());
    }
}
