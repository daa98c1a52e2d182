/*
 * Both tests build a podcast list screen, wait for at least three row views and start playback
 * through a row's long-press context dialog. The AudioService instance comes once per test from
 * the AppHost and is polled for its state, while each row's status text counts only when visible.
 * The first test runs pause, next, go-to-current-track and stop in that order, each step relying
 * on the state the one before left; the second picks an episode whose audio fails and expects the
 * error text and a stopped service.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays episodes from the podcast list screens as a person would: long-press a row and pick
 * Stream, then the control bar and the options menu, while AudioService plays from the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();
    /**
     * Field initializers run in order, so the host exists before the service is looked up; JUnit
     * makes a new test instance, and so a new host, for each test.
     */
    private final AudioService service = host.service(AudioService.class.getName());

    @Test
    public void streamPauseNextAndStopFromTheList() {
        Activity activity = Robolectric.buildActivity(Podcast28669.class).setup().get();
        RecyclerView list = waitForRows(activity);

        // Row 1 is the second episode; the wait needs both the service playing and the row itself
        // showing Streaming.
        pickFromContextMenu(list.getChildAt(1), "Stream");
        assertTrue(host.pump(10000, () -> service.getPlaybackState() == AudioService.PlaybackState.Playing
                && "Streaming".contentEquals(status(list, 1))));
        assertEquals("Surah Al-Ikhlas", service.getCurrentItem().title);
        assertTrue(service.getCurrentItem().uri.startsWith(AppHost.SERVER + "/audio/"));

        activity.findViewById(R.id.pause).performClick();
        assertTrue(host.pump(5000, () -> service.isPaused() && "Paused".contentEquals(status(list, 1))));

        activity.findViewById(R.id.next).performClick();
        // Next must move playingIndex from 1 to 2, and the new row must show Streaming and be
        // activated.
        assertTrue(host.pump(10000, () -> service.playingIndex == 2
                && service.getPlaybackState() == AudioService.PlaybackState.Playing
                && "Streaming".contentEquals(status(list, 2))));
        assertTrue(list.getChildAt(2).isActivated());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast28669_Episode.class.getName(), episode.getComponent().getClassName());
        // -1 is only the default for a missing extra; the intent must carry index 2, the row now
        // playing.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(activity).clickMenuItem(R.id.stop);
        // After stop the row's status is hidden or empty, which status() reports as an empty text.
        assertTrue(host.pump(5000, () -> service.isStopped() && status(list, 2).length() == 0));
    }

    @Test
    public void anEpisodeTheServerCannotServeEndsInTheErrorText() {
        Activity activity = Robolectric.buildActivity(Podcast28670.class).setup().get();
        RecyclerView list = waitForRows(activity);
        TextView statusLine = activity.findViewById(R.id.track_title);

        pickFromContextMenu(list.getChildAt(2), "Stream");
        assertTrue(host.pump(10000, () -> statusLine.getText().length() > 0
                && "Error".contentEquals(status(list, 2))));
        // The status line joins Error, the episode title and the failure message, here an I/O
        // error.
        assertEquals("Error: Surah Al-Asr: I/O error", statusLine.getText().toString());
        assertTrue(service.isStopped());
    }

    private RecyclerView waitForRows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(host.pump(30000, () -> list.getChildCount() >= 3));
        return list;
    }

    private static CharSequence status(RecyclerView list, int row) {
        TextView status = list.getChildAt(row).findViewById(R.id.row_status);
        // A hidden status counts as empty, so text left in a view that is not shown never matches.
        return status.getVisibility() == View.VISIBLE ? status.getText() : "";
    }

    /** Long-presses the row and clicks the context menu entry with this label. */
    private static void pickFromContextMenu(View row, String label) {
        // The long press must be handled; the context menu then shows as an AlertDialog whose list
        // is searched by label.
        assertTrue(row.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        // Reached only when no entry carries the label, which the message names.
        throw new AssertionError("no " + label + " in the context menu");
    }
}
