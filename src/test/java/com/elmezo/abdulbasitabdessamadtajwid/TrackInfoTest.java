/*
 * Tests the track details dialog, reached by long-pressing a playlist row and choosing its details
 * entry. launch waits until a screen's playlist has rows and its manager has finished loading and
 * saving. row scrolls a position into view, trackDetails drives the context menu and waits for the
 * dialog, and text reads one of the dialog's views. The second test wraps the default
 * ProxySelector to count fetches of /bad/7.html and expects one per screen, even when details are
 * asked for twice.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** "Track details" in a row's context menu opens the track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();

    @Test
    public void showsEpisodeDetailsAndLiveStreamStatus() {
        RecyclerView list = launch(Podcast28670.class);
        AudioItem episode = item(list, 0);
        // The stand-in's episode files are MP3s tagged with their title, at 32 kbit/s.
        ShadowMediaMetadataRetriever.addMetadata(episode.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, episode.title);
        ShadowMediaMetadataRetriever.addMetadata(episode.uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "32000");

        Dialog info = trackDetails(row(list, 0));
        assertTrue(text(info, R.id.title_text).startsWith(episode.title));
        assertEquals(episode.description, text(info, R.id.description_text));
        // A plain episode gets no status line.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // button1 is the positive button; clicking it closes this dialog before the next long
        // press.
        info.findViewById(android.R.id.button1).performClick();

        // The live stream is expected as the last row, which the next line checks.
        int live = list.getAdapter().getItemCount() - 1;
        assertTrue(item(list, live).type.isLiveStream());
        info = trackDetails(row(list, live));
        // Title, a blank line, then the title the stream plays now.
        String title = text(info, R.id.title_text);
        assertTrue(title, title.startsWith(item(list, live).title + System.lineSeparator()
                + System.lineSeparator() + "Abdul Basit"));
        String status = text(info, R.id.shoutcast_text);
        // The status line is built from string resources and the status page's fields: online
        // first, 8 as max listeners and 32 as the bitrate last, as /7.html reports them.
        assertTrue(status, status.startsWith(list.getContext().getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(list.getContext().getString(R.string.metadata_max_listeners, 8)));
        assertTrue(status, status.endsWith(list.getContext().getString(R.string.metadata_bitrate, 32)));
    }

    /** A stream whose server has no usable status page: no status, and that page is read once. */
    @Test
    public void unusableStatusPageIsNotAskedAgain() {
        // Connections made through the default ProxySelector ask it for a proxy first. Wrapping it
        // therefore counts requests for /bad/7.html while every choice is delegated to the
        // original selector.
        AtomicInteger badPageReads = new AtomicInteger();
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("/bad/7.html".equals(uri.getPath())) {
                    badPageReads.incrementAndGet();
                }
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                direct.connectFailed(uri, address, e);
            }
        });
        // The finally block restores the original selector so later tests are not counted through
        // it.
        try {
            for (Class<? extends Activity> screen : List.of(Podcast28669.class, Podcast28670.class)) {
                RecyclerView list = launch(screen);
                int last = list.getAdapter().getItemCount() - 1;
                // Reset per screen: each screen must read the bad page exactly once on its own.
                badPageReads.set(0);
                // The second ask must find the outcome remembered, so the count is still 1 after
                // it.
                for (int ask = 1; ask <= 2; ask++) {
                    View row = row(list, last);
                    // Podcast28669's data has no stream and Podcast28670's stream has a good page,
                    // so the last entry of the screen's playlist is made a stream on /bad/live
                    // (again for the second ask, should the screen have reloaded its list).
                    AudioItem stream = item(list, last);
                    // The item is changed in place through the adapter's reference, so the dialog
                    // built for this row sees a stream on /bad/live.
                    stream.type = AudioItem.Type.STREAM;
                    stream.uri = AppHost.SERVER + "/bad/live";
                    Dialog info = trackDetails(row);
                    // Without a usable status, the title is the item title alone, with no blank
                    // line and no playing title.
                    assertEquals(screen + " ask " + ask, stream.title, text(info, R.id.title_text));
                    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                    assertEquals(screen + " ask " + ask, 1, badPageReads.get());
                    info.findViewById(android.R.id.button1).performClick();
                }
            }
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /** Launches the screen and waits for its list, once its manager has loaded, expanded and saved it. */
    private RecyclerView launch(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waiting for loading and saving to end as well means the list read and edited later is
        // the settled one. Each screen has its own manager class with the same two checks.
        assertTrue(host.pump(60000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && (activity instanceof Podcast28669
                        ? !Podcast28669_PlaylistManager.isLoadingOrExpanding(activity)
                                && !Podcast28669_PlaylistManager.isSavingOrExpanding(activity)
                        : !Podcast28670_PlaylistManager.isLoadingOrExpanding(activity)
                                && !Podcast28670_PlaylistManager.isSavingOrExpanding(activity))));
        return list;
    }

    private static AudioItem item(RecyclerView list, int position) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** The row on screen once the list has laid it out. */
    private View row(RecyclerView list, int position) {
        // scrollToPosition only requests the scroll; the row exists once layout has run, which
        // pump allows.
        list.scrollToPosition(position);
        assertTrue(host.pump(5000, () -> list.getLayoutManager().findViewByPosition(position) != null));
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses the row, chooses "Track details" and waits for the info dialog. */
    private Dialog trackDetails(View row) {
        row.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String details = row.getContext().getString(R.string.audio_context_menu_details);
        // The entry is found by its label, not by a fixed position.
        int choice = 0;
        while (!details.equals(menu.getAdapter().getItem(choice).toString())) {
            choice++;
        }
        menu.performItemClick(null, choice, menu.getAdapter().getItemId(choice));
        // At first the context menu is itself the latest showing dialog, so the title_text lookup
        // tells the details dialog apart from it.
        assertTrue(host.pump(20000, () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
