/*
 * Builds each podcast list screen, waits until its adapter has rows, lays the list out so row
 * views exist, and clicks the first row. The activity that click would start is built from the
 * recorded intent, then checked for its toolbar title, text fields and play, seek and pause
 * behaviour. One AppHost serves both podcasts, and every wait goes through its pump with a
 * deadline in milliseconds, whose boolean result is asserted.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens each podcast's first episode from its list, as a user taps the row, and plays, seeks and
 * pauses it on the episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    @Test
    public void episodeOpensFromItsListAndPlaysSeeksAndPauses() throws Exception {
        AppHost host = new AppHost();
        checkEpisode(host, Podcast28669.class, "Podcast 28669", "Surah Al-Fatiha", "Jan 6, 2025",
                "Recitation of Surah Al-Fatiha with the rules of madd.");
        checkEpisode(host, Podcast28670.class, "Podcast 28670", "Surah An-Nas", "Feb 7, 2025",
                "The last surah of the Quran.");
    }

    private static void checkEpisode(AppHost host, Class<? extends Activity> listClass, String podcastTitle,
                                     String title, String date, String description) throws Exception {
        Activity list = Robolectric.buildActivity(listClass).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // The rows arrive later than setup, so the list counts as ready only once the adapter
        // exists and reports at least one item within 30000 ms.
        assertTrue(host.pump(30000, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0));
        // Without a measure and layout pass the RecyclerView has no child views and getChildAt(0)
        // would be null; the 1000 by 2000 bounds give the first row room.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        rows.getChildAt(0).performClick();

        // Robolectric records the started intent instead of launching it, so the episode activity
        // is built here from the class it names and from that same intent, keeping its extras.
        Intent opened = shadowOf(list).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity episode = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup().get();
        TextView status = episode.findViewById(R.id.status_text);
        // An empty status text means the episode screen has not finished showing the episode yet.
        assertTrue(host.pump(10000, () -> status.getText().length() > 0));
        assertEquals(podcastTitle, ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(title, text(episode, R.id.title_text));
        assertEquals(date, text(episode, R.id.date_text));
        assertEquals(description, text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        View pause = episode.findViewById(R.id.pause);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Playback counts as started only when pause has replaced play and the current time reads
        // 0:01; at that label the progress must be at least 1000.
        assertTrue(host.pump(20000, () -> pause.getVisibility() == View.VISIBLE
                && "0:01".equals(text(episode, R.id.time_current))));
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("Streaming", status.getText().toString());

        // A drag by the user: the key moves the thumb as a touch does, with fromUser set.
        int before = seekBar.getProgress();
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The key step must move the thumb more than 1000 past where it was, and after 1500 ms of
        // play the progress must not fall back below that target, so the seek was kept.
        int target = seekBar.getProgress();
        assertTrue(target > before + 1000);
        host.pump(1500);
        assertTrue(seekBar.getProgress() >= target);

        pause.performClick();
        // The play button coming back is the sign that the pause took effect, before the status
        // text is checked.
        assertTrue(host.pump(5000, () -> episode.findViewById(R.id.play).getVisibility() == View.VISIBLE));
        assertEquals("Paused", status.getText().toString());
        // The time label stops blinking, shown.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is absent from the layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
