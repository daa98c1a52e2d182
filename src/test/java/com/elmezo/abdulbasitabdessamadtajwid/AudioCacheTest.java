/*
 * Exercises the episode cache end to end under Robolectric: each test builds podcast screens or
 * sends ACTION_DOWNLOAD intents, lets AppHost deliver them to the single AudioCacheService and run
 * the looper, then checks the service's state, broadcasts, files on disk and the row and episode
 * status text. The helpers lay out the RecyclerView by hand so rows exist, collect local
 * broadcasts, and pick context menu entries from the latest dialog. The host field is replaced in
 * the restart test to begin a fresh process.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloading, keeping and deleting episodes: AudioCacheService with its downloader, saver and
 * loader, driven from the podcast screens and by the intents they send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host = new AppHost();

    /**
     * With the "Download first" play mode, play downloads the episode into the cache and both
     * screens show it downloaded; asking for it again leaves no download notification. The list's
     * "Delete downloaded file" removes it, offline too.
     */
    @Test
    public void downloadedEpisodeIsShownAndDeleteRemovesIt() {
        // commit writes synchronously, so the activity built next already reads the DOWNLOAD play
        // mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast28669 list = Robolectric.buildActivity(Podcast28669.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        assertTrue(host.pump(30000, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0));
        // Clicking the first row queues the episode screen's intent, which the next line builds.
        layOut(rows).getChildAt(0).performClick();
        Podcast28669_Episode episode = Robolectric.buildActivity(Podcast28669_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TextView status = episode.findViewById(R.id.status_text);
        // Waiting for "Not downloaded" shows the screen starts from an empty cache before play is
        // pressed.
        assertTrue(host.pump(5000, () -> "Not downloaded".equals(status.getText().toString())));

        episode.findViewById(R.id.play).performClick();
        assertTrue(host.pump(15000, () -> "Downloaded".equals(status.getText().toString())));
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        // The file is found through the same local path the service uses for the first playlist
        // item's URI.
        File file = new File(cache.getLocalPath(Podcast28669_PlaylistManager.getCurrentPlaylist().getItem(0).uri));
        assertTrue(file.isFile() && file.length() > 0);
        assertEquals("Downloaded", rowStatus(rows, 0));
        // Asking again for a file already downloaded must end without leaving a foreground
        // notification.
        app.startService(downloadIntent(Podcast28669_PlaylistManager.getCurrentPlaylist().getItem(0).uri));
        host.pump(500);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network, deleting must still work.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        layOut(rows).getChildAt(0).performLongClick();
        chooseFromContextMenu("Delete downloaded file");
        // The test waits for the file to disappear before reading the row status.
        assertTrue(host.pump(5000, () -> !file.exists()));
        assertEquals("Not downloaded", rowStatus(rows, 0));
    }

    /** A URL the server does not serve ends in ERROR naming it; cancel stops a running download. */
    @Test
    public void failedAndCancelledDownloadsLeaveNoFile() {
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        // Registered before the start so the ERROR broadcast cannot be missed.
        List<Intent> errors = receive(AudioCacheService.BROADCAST_ERROR);
        String missing = AppHost.SERVER + "/audio/missing.mp3";
        app.startService(downloadIntent(missing));
        assertTrue(host.pump(10000, () -> !errors.isEmpty()));
        // For a failed download both extras carry the source URL.
        assertEquals(missing, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(missing, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(missing));
        // No partial file is kept under the local path after a failure.
        assertFalse(new File(cache.getLocalPath(missing)).exists());

        // The live stream never ends, so its download runs until cancelled.
        String live = AppHost.SERVER + "/live";
        app.startService(downloadIntent(live));
        assertTrue(host.pump(10000, () -> cache.getState(live) == CacheItem.CacheState.DOWNLOADING));
        // While downloading, the service stays in the foreground.
        assertFalse(shadowOf(cache).isForegroundStopped());
        cache.cancelDownload(live); // what the list's "Cancel download" entry calls
        // The temporary file is the local path plus TEMP_SUFFIX; cancelling must remove it and
        // leave no final file.
        File temp = new File(cache.getLocalPath(live) + AudioCacheMap.TEMP_SUFFIX);
        assertTrue(host.pump(10000, () -> cache.getState(live) == CacheItem.CacheState.CANCELLED && !temp.exists()));
        assertFalse(new File(cache.getLocalPath(live)).exists());
        // After cancelling, the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** DOWNLOAD with AUTOPLAY, as "Download and play" sends it, plays the downloaded copy. */
    @Test
    public void downloadWithAutoplayPlaysTheDownloadedCopy() {
        RecyclerView rows = Robolectric.buildActivity(Podcast28669.class).setup().get().findViewById(R.id.recycler);
        assertTrue(host.pump(30000, () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0));
        Playlist playlist = Podcast28669_PlaylistManager.getCurrentPlaylist();
        AudioItem item = playlist.getItem(1);
        Intent download = downloadIntent(item.uri);
        // EXTRA_AUTOPLAY with the pending intent for playlist index 1 makes the cache service
        // start playback of the downloaded item.
        download.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        download.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                Podcast28669.buildPlayPendingIntent(app, playlist, 1, item.title, RequestCodes.next()));
        app.startService(download);

        AudioService audio = host.service(AudioService.class.getName());
        // isPlayingLocal shows the player uses the cached file instead of the stream URL.
        assertTrue(host.pump(15000, () -> audio.isPlaying()));
        assertEquals(item.uri, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingLocal());

        // The service may be destroyed before a deletion it started has finished.
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        File file = new File(cache.getLocalPath(item.uri));
        cache.deleteCachedFile(item.uri);
        // onDestroy runs right after the deletion starts; the file must still disappear.
        cache.onDestroy();
        assertTrue(host.pump(5000, () -> !file.exists()));
    }

    /**
     * An old Podcast28669_cache.dat is merged into audio_cache.dat and deleted; audio_cache.dat
     * is saved and loaded again after the service is destroyed and the process restarted.
     */
    @Test
    public void stateSurvivesRestartWithOldPodcastFileMergedIn() throws Exception {
        String downloaded = AppHost.SERVER + "/audio/fatiha.mp3";
        String paused = AppHost.SERVER + "/audio/ikhlas.mp3";
        // The 42000 progress of the STOPPED entry is checked after the restart; the PAUSED entry
        // must show as "Paused".
        AudioCacheMap old = new AudioCacheMap(0, null);
        old.setProgressWithState(downloaded, 42000, CacheItem.CacheState.STOPPED);
        old.setProgressWithState(paused, 5000, CacheItem.CacheState.PAUSED);
        AudioCacheSaver.writeMap(app, "Podcast28669_cache.dat", old);

        ActivityController<Podcast28669> first = Robolectric.buildActivity(Podcast28669.class).setup();
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        // isInCache(paused) becomes true once the old file has been merged into the service's map.
        assertTrue(host.pump(30000, () -> cache.isInCache(paused)));
        app.startService(downloadIntent(downloaded));
        // Downloading the STOPPED entry gives it a local file, so after the restart it shows as
        // "Downloaded" with its progress kept.
        assertTrue(host.pump(15000, () -> cache.hasLocalFile(downloaded)));
        // The list is loaded and saved before the process ends, so the restart does not find the
        // manager's LOADING or EXPANDING status of a process that died mid-load.
        assertTrue(host.pump(15000, () -> Podcast28669_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED));
        first.pause().stop().destroy();
        // Destroying the activity and then the service saves the map; the wait below confirms
        // audio_cache.dat was written.
        cache.onDestroy();
        assertTrue(host.pump(5000, () -> app.getFileStreamPath("audio_cache.dat").exists()));

        // A new AppHost clears the static registries as a new process would, so the state checked
        // below must come from audio_cache.dat.
        host = new AppHost();
        RecyclerView rows = Robolectric.buildActivity(Podcast28669.class).setup().get().findViewById(R.id.recycler);
        AudioCacheService restarted = host.service(AudioCacheService.class.getName());
        // Waits for the reloaded cache and for a playlist of at least two rows before reading row
        // status.
        assertTrue(host.pump(30000, () -> restarted.hasLocalFile(downloaded) && restarted.isInCache(paused)
                && rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1));
        assertEquals("Downloaded", rowStatus(rows, 0));
        assertEquals(42000, restarted.getProgress(downloaded));
        assertEquals("Paused", rowStatus(rows, 1));
        // After the merge the old file is gone.
        assertFalse(app.getFileStreamPath("Podcast28669_cache.dat").exists());
    }

    /** The DOWNLOAD intent the screens send when the cache service is not bound. */
    private Intent downloadIntent(String uri) {
        // Carries only EXTRA_FROM_URI; autoplay extras are added by the caller.
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent;
    }

    private List<Intent> receive(String action) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // With the default category added, broadcasts that carry it match as well as those with no
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so the list fills during
                // pump().
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private static RecyclerView layOut(RecyclerView rows) {
        // Measuring at 400×800 and laying out creates the child views that getChildAt returns, so
        // rows are read from a fresh layout.
        rows.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 400, 800);
        return rows;
    }

    private static String rowStatus(RecyclerView rows, int index) {
        TextView status = layOut(rows).getChildAt(index).findViewById(R.id.row_status);
        // A hidden status counts as empty text, so "" means no status is shown.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private static void chooseFromContextMenu(String title) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their toString, the text the dialog lists.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                // performItemClick runs the list's item listener as a tap would.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                return;
            }
        }
        // Failing here names the missing entry instead of clicking nothing.
        throw new AssertionError("no context menu item " + title);
    }
}
