/*
 * Exercises the per-podcast playlist managers both through the screens and directly: a first start
 * fetches the feed and writes <Podcast>_playlist.json, a later start shows what the file holds,
 * and LOAD requests are answered by broadcasts chosen from the file's age and contents. Feed
 * changes are injected by swapping the JVM default ProxySelector so .xml requests pass through a
 * local proxy that rewrites or refuses the feed. Every screen started joins the open list and
 * leaves it only through close, and the @After hook closes whatever a failing test left.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

/**
 * Each podcast screen keeps its episode list in <Podcast>_playlist.json through its playlist
 * manager: loaded when younger than a day, else fetched from the feed and saved; Refresh fetches
 * the feed again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix of every action, extra and manager class name used here; with a podcast name
     * appended it forms that podcast's actions.
     */
    private static final String PREFIX = "com.elmezo.abdulbasitabdessamadtajwid.";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;
    /** A feed with a new first episode. */
    private static final UnaryOperator<String> ADD_EPISODE = feed -> feed.replaceFirst("  <item>\n",
            "  <item>\n    <title>Surah Al-Kafirun</title>\n    <enclosure url=\"" + AppHost.SERVER
            + "/audio/kafirun.mp3\" type=\"audio/mpeg\"/>\n  </item>\n" + "  <item>\n");

    /**
     * Its files directory is where the managers' playlist files are read and written.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Screens still open; a test that fails leaves none behind to answer the next test's broadcasts. */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();

    @After
    public void closeScreens() {
        // close removes the controller from open before destroying it, so taking the first element
        // each time empties the list.
        while (!open.isEmpty()) {
            close(open.get(0));
        }
    }

    @Test
    public void firstStartSavesTheFeedAndASecondStartShowsTheSavedList() throws Exception {
        AppHost host = new AppHost();
        for (Class<? extends Activity> screen : Arrays.asList(Podcast28669.class, Podcast28670.class)) {
            // The file is named after the screen class's simple name, for example
            // Podcast28669_playlist.json.
            File json = new File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
            ActivityController<? extends Activity> first = start(host, screen);
            List<String> rows = rowTitles(first.get());
            assertTrue(rows.toString(), rows.get(0).startsWith("Surah "));
            // The file must list the same titles in the same order as the rows.
            assertEquals(rows, savedTitles(json));
            // Leaving the screen saves the list again; the file is marked after that.
            long savedAt = savedAt(json);
            close(first);
            // The timestamp must grow after close, so the second write has to land at least a
            // millisecond later, within 5000 ms.
            assertTrue(host.pump(5000, () -> savedAt(json) > savedAt));

            // Titles only the file has: the second start must show them, not the feed's.
            write(json, read(json).replace("Surah ", "Saved "));
            ActivityController<? extends Activity> second = start(host, screen);
            assertEquals(savedTitles(json), rowTitles(second.get()));
            assertTrue(rowTitles(second.get()).get(0).startsWith("Saved "));
            close(second);
        }
    }

    /**
     * The manager's answer to a LOAD request as the screens send it, by the file's age and state.
     * The file has a name of its own: screens other tests left open also hear these answers and
     * save their lists to the podcasts' files.
     */
    @Test
    public void loadAcceptsOnlyAReadableListYoungerThanTheMaximumAge() throws Exception {
        AppHost host = new AppHost();
        long now = System.currentTimeMillis();
        // Cases trace the age rule: saved one hour ago with a one-day limit loads, 25 hours ago is
        // STALE, a timestamp an hour ahead is also STALE, and a maximum age of 0 accepts a file
        // thirty days old.
        Object[][] cases = {
            // saved at (null: no file, 0: not JSON), maximum age, answer
            {now - 3600000L, DAY, "PLAYLIST_LOADED"},
            {now - DAY - 3600000L, DAY, "PLAYLIST_NOT_LOADED STALE"},
            {now + 3600000L, DAY, "PLAYLIST_NOT_LOADED STALE"},
            {now - 30 * DAY, 0L, "PLAYLIST_LOADED"},
            {null, DAY, "PLAYLIST_NOT_LOADED NOT_FOUND"},
            {0L, DAY, "PLAYLIST_NOT_LOADED ERROR_LOADING"},
        };
        for (String podcast : new String[] {"Podcast28669", "Podcast28670"}) {
            File json = new File(app.getFilesDir(), podcast + "_test_playlist.json");
            List<String> answers = new ArrayList<>();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Answers are matched by their FILENAME extra; the action's text after its
                    // last dot becomes the first word and the STATUS extra, when present, the
                    // second, giving for example PLAYLIST_NOT_LOADED STALE.
                    if (json.getName().equals(intent.getStringExtra(PREFIX + "PlaylistManager.extra.FILENAME"))) {
                        String status = intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
                        answers.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : ""));
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            // All three outcomes are listened for, so an unexpected ERROR shows as a wrong answer
            // rather than a timeout.
            for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
                filter.addAction(PREFIX + podcast + ".PlaylistManager.broadcast." + answer);
            }
            // An intent carrying a category the filter lacks is not delivered, so CATEGORY_DEFAULT
            // is added to let such broadcasts through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
            for (Object[] c : cases) {
                // Each case starts without a file; only cases with a timestamp write one.
                json.delete();
                if (c[0] != null) {
                    // A 0 writes an HTML body that cannot be parsed as JSON; any other value
                    // writes a one-item playlist stamped with it.
                    write(json, (Long) c[0] == 0L ? "<html>not a playlist</html>"
                            : "{\"version\":1,\"timestamp\":" + c[0] + ",\"playlist\":{\"id\":\"" + podcast
                            + "/podcast_playlist\",\"items\":[{\"uri\":\"" + AppHost.SERVER
                            + "/audio/nas.mp3\",\"title\":\"Saved\",\"type\":\"REMOTE\"}]}}");
                }
                answers.clear();
                // Explicit intent to the podcast's manager class, named from the prefix, for
                // example the class ending Podcast28669_PlaylistManager.
                Intent load = new Intent(PREFIX + podcast + ".PlaylistManager.action.LOAD", null, app,
                        Class.forName(PREFIX + podcast + "_PlaylistManager"));
                load.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", json.getName());
                load.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", (Long) c[1]);
                app.startService(load);
                // The pump's result is not asserted; an answer that never comes shows up as an
                // empty list in the next check, whose message names the podcast and the case.
                host.pump(5000, () -> !answers.isEmpty());
                assertEquals(podcast + " " + Arrays.toString(c), Arrays.asList(c[2]), answers);
            }
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    /** The refreshed list keeps the repeat mode chosen in the menu; the repeat indicator goes on from it. */
    @Test
    public void refreshShowsANewEpisodeAndKeepsTheListWhenTheFeedIsBroken() throws Exception {
        AppHost host = new AppHost();
        for (Class<? extends Activity> screen : Arrays.asList(Podcast28669.class, Podcast28670.class)) {
            File json = new File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
            ActivityController<? extends Activity> controller = start(host, screen);
            Activity activity = controller.get();
            List<String> before = rowTitles(activity);
            // Repeat-all is chosen before the refresh so the refreshed playlist can be checked for
            // keeping it.
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            // The proxy is in place only for the refresh; leaving the try restores the earlier
            // ProxySelector.
            try (AutoCloseable route = routeFeeds(ADD_EPISODE)) {
                refresh(host, activity, PlaylistStatus.SAVED);
            }
            List<String> refreshed = rowTitles(activity);
            assertEquals("Surah Al-Kafirun", refreshed.get(0));
            // The new episode comes first, so the earlier rows must follow unchanged from index 1.
            assertEquals(before, refreshed.subList(1, refreshed.size()));
            assertEquals(refreshed, savedTitles(json));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(screen).repeatMode);
            // A new View given the indicator's id is passed to the activity's onClick, the
            // activity cast to a click listener; one click moves repeat from ALL_TRACKS to OFF.
            View indicator = new View(activity);
            indicator.setId(R.id.indicator_repeat);
            ((View.OnClickListener) activity).onClick(indicator);
            assertEquals(Playlist.RepeatMode.OFF, playlist(screen).repeatMode);

            // A feed cut short, and one the server will not give.
            String saved = read(json);
            // For Podcast28669 the feed is cut before its first </item>, leaving broken XML; for
            // the other screen the change gives null and the proxy answers 503. Both must end in
            // ERROR_EXPANDING.
            try (AutoCloseable route = routeFeeds(feed -> screen == Podcast28669.class
                    ? feed.substring(0, feed.indexOf("</item>")) : null)) {
                refresh(host, activity, PlaylistStatus.ERROR_EXPANDING);
            }
            // A failed refresh keeps the shown rows and leaves the saved file exactly as it was.
            assertEquals(refreshed, rowTitles(activity));
            assertEquals(saved, read(json));
            close(controller);
        }
    }

    /** A refresh that ends after the screen is left still gives the player the new episode. */
    @Test
    public void refreshEndingAfterTheScreenIsLeftReachesThePlayer() throws Exception {
        AppHost host = new AppHost();
        AudioService audio = host.service(AudioService.class.getName());
        for (Class<? extends Activity> screen : Arrays.asList(Podcast28669.class, Podcast28670.class)) {
            ActivityController<? extends Activity> controller = start(host, screen);
            // The manager's current playlist is handed to the screen's pending intent to play from
            // index 0, with a fresh request code.
            Playlist shown = playlist(screen);
            (screen == Podcast28669.class ? Podcast28669.buildPlayPendingIntent(app, shown, 0, null, RequestCodes.next())
                    : Podcast28670.buildPlayPendingIntent(app, shown, 0, null, RequestCodes.next())).send();
            // Playback must be running on that same playlist before the refresh, so the size check
            // below measures only the refresh.
            assertTrue(host.pump(10000, () -> audio.isPlaying() && shown.isSamePlaylist(audio.getPlaylist())));
            try (AutoCloseable route = routeFeeds(ADD_EPISODE)) {
                shadowOf(controller.get()).clickMenuItem(R.id.refresh);
                // The screen is closed right after Refresh is clicked, so the refresh ends with no
                // screen open; the player must still get a playlist one item longer, led by the
                // new episode.
                close(controller);
                assertTrue(host.pump(30000, () -> audio.getPlaylist().size() == shown.size() + 1));
            }
            assertEquals("Surah Al-Kafirun", audio.getPlaylist().getItem(0).title);
        }
    }

    /**
     * A well-formed page that is not a feed (a status or login page) must fail the expansion, not
     * replace the list with an empty one.
     */
    @Test
    public void expanderGivesNoPlaylistForAPageThatIsNotAFeed() {
        // The server must be running before the expander fetches the page.
        AppHost.startServer();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast28669/podcast_playlist_0", "");
        expander.addTracks(new String[] {AppHost.SERVER + "/bad/7.html"}, new String[] {"Podcast 28669"},
                new String[] {""}, new String[] {"feed"});
        // The expander gets one track of type feed pointing at an HTML page; null from build means
        // the expansion failed instead of yielding an empty list.
        assertNull(expander.build());
    }

    // ---------------------------------------------------------------------------------------------

    private ActivityController<? extends Activity> start(AppHost host, Class<? extends Activity> screen) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        open.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // A screen counts as started once its adapter has items and its manager reports SAVED, so
        // the file exists before a test reads it.
        assertTrue(screen.getSimpleName() + " shows no list", host.pump(30000, () -> list.getAdapter() != null
                && list.getAdapter().getItemCount() > 0 && status(screen) == PlaylistStatus.SAVED));
        return controller;
    }

    private void close(ActivityController<? extends Activity> controller) {
        // Removed first so closeScreens never closes the same controller twice.
        open.remove(controller);
        controller.pause().stop().destroy();
    }

    /** Clicks Refresh: the spinner shows in the menu until the manager answers with the status. */
    private void refresh(AppHost host, Activity activity, PlaylistStatus answer) {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(spinner(activity));
        // The refresh item's action view is the spinner; it must appear at once and be gone when
        // the manager reports the expected status.
        assertTrue(host.pump(30000, () -> status(activity.getClass()) == answer && spinner(activity) == null));
    }

    private static View spinner(Activity activity) {
        // Null when the refresh item has no action view set, that is, no spinner.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    private static Playlist playlist(Class<?> screen) {
        // The two managers expose their playlists through differently named getters.
        return screen == Podcast28669.class ? Podcast28669_PlaylistManager.getCurrentPlaylist()
                : Podcast28670_PlaylistManager.getLastPlaylist();
    }

    private PlaylistStatus status(Class<?> screen) {
        // getStatus is given a new ContextWrapper around the application.
        ContextWrapper context = new ContextWrapper(app);
        return screen == Podcast28669.class ? Podcast28669_PlaylistManager.getStatus(context)
                : Podcast28670_PlaylistManager.getStatus(context);
    }

    /** The rows' titles, each row bound as the list binds it when scrolled to. */
    private static List<String> rowTitles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every adapter position is bound into a new holder, so titles beyond the visible rows
            // are read too, unlike lists that read only laid-out children.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> savedTitles(File json) throws Exception {
        // Reads the layout the managers save and the LOAD test writes: a playlist object holding
        // an items array of objects with a title.
        JSONArray items = new JSONObject(read(json)).getJSONObject("playlist").getJSONArray("items");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            titles.add(items.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    private static long savedAt(File json) {
        try {
            // The checked exceptions are wrapped so savedAt can be called inside a pump condition.
            return new JSONObject(read(json)).getLong("timestamp");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Until closed, the app's feed requests (*.xml) go through a proxy that fetches the stand-in
     * server's feed and serves it changed (null: answers 503), as the fixed feed addresses cannot
     * reach another server and the shared stand-in server's feeds never change.
     */
    private static AutoCloseable routeFeeds(UnaryOperator<String> change) throws IOException {
        // Port 0 takes any free loopback port; the cached thread pool lets requests be served at
        // the same time.
        HttpServer proxyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxyServer.setExecutor(Executors.newCachedThreadPool());
        proxyServer.createContext("/", exchange -> {
            String feed;
            // The request line to an HTTP proxy holds the full address, so the feed is fetched
            // from it directly with NO_PROXY, not back through this proxy.
            try (InputStream in = exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY).getInputStream()) {
                feed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String changed = change.apply(feed);
            // Asks the client not to keep the connection open once the answer is sent.
            exchange.getResponseHeaders().set("Connection", "close");
            if (changed == null) {
                // Length -1 sends the 503 with no body.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            byte[] body = changed.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent, so the client reads the changed body to its end.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxyServer.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyServer.getAddress());
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only paths ending in .xml go through the proxy; audio and every other request
                // connects directly.
                return Arrays.asList(uri.getPath().endsWith(".xml") ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Closing puts back the selector that was in place before and stops the proxy at once.
        return () -> {
            ProxySelector.setDefault(previous);
            proxyServer.stop(0);
        };
    }
}
