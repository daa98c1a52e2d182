/*
 * Tests SetRingtoneService as the list screens use it. An episode is first downloaded through
 * AudioCacheService, then the service is started once per sound type, and each reply is read from
 * a local broadcast. Success must make the reported URI the system default for that type and
 * insert a media row under the type's folder. An item with no cached copy must give an error and
 * leave the default unset.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A list screen's "set as ringtone / notification / alarm" request, as SetRingtoneService gets it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Starts the service with the screens' extras and returns its RINGTONE_SET or ERROR broadcast. */
    private Intent setAsSound(AudioItem item, int type) {
        // The receiver is registered on the first call only, so every reply in a test lands in one
        // list, in arrival order.
        if (broadcasts.isEmpty()) {
            IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
            filter.addAction(SERVICE + "ERROR");
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        }
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        app.startService(intent);
        // Counting first makes the result the reply to this start. On the third call count is 2,
        // so broadcasts.get(2) is read once a third reply arrives.
        int count = broadcasts.size();
        assertTrue(host.pump(20000, () -> broadcasts.size() > count));
        return broadcasts.get(count);
    }

    @Test
    public void downloadedEpisodeBecomesEachDefaultSound() {
        String uri = AppHost.SERVER + "/audio/fatiha.mp3";
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        cache.switchFile("audio_cache.dat");
        cache.download(uri, false);
        // The requests below must find the file already downloaded, so this wait comes first.
        assertTrue(host.pump(20000, () -> cache.getState(uri) == CacheItem.CacheState.DOWNLOADED));

        // types, folders and insert statements share the index i: the i-th successful call makes
        // the i-th insert. So TYPE_RINGTONE goes under Ringtones/, TYPE_NOTIFICATION under
        // Notifications/ and TYPE_ALARM under Alarms/.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
        for (int i = 0; i < types.length; i++) {
            Intent done = setAsSound(new AudioItem(uri, "Al-Fatiha", "", AudioItem.Type.REMOTE), types[i]);
            assertEquals(SERVICE + "RINGTONE_SET", done.getAction());
            assertEquals(Uri.parse(done.getStringExtra(SERVICE + "RINGTONE_URI")),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(folders[i], shadowOf(app.getContentResolver()).getInsertStatements().get(i)
                    .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        }
    }

    @Test
    public void unreadableEpisodeGivesError() {
        // Nothing downloads missing.mp3 in this test, so the service finds no cached copy.
        AudioItem missing = new AudioItem(AppHost.SERVER + "/audio/missing.mp3", "Missing", "", AudioItem.Type.REMOTE);
        Intent error = setAsSound(missing, RingtoneManager.TYPE_ALARM);
        assertEquals(SERVICE + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(SERVICE + "MESSAGE").contains("not downloaded"));
        // No alarm default is set beforehand, so null shows that the failed request set none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
