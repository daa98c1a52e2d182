/*
 * Saves cache maps to the app's private files folder. onStartCommand puts the service in the
 * foreground before IntentService queues the request. onHandleIntent then runs on the worker
 * thread: it looks up the map in AudioCacheService's registry by the FILENAME extra and passes it
 * to writeMap. AudioCacheUpdater reuses writeMap's temp-file-then-rename write and also the
 * notification from buildNotification, which creates the shared channel on first use. Each outcome
 * goes back as a local broadcast, and a listener can match it by filename.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * folder, on a worker thread, and answers with SAVED, CANCELLED (no map registered under the
 * name) or ERROR, each carrying FILENAME. Started with startForegroundService, so it shows a
 * notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The three result actions carry only EXTRA_FILENAME, so a listener that waits on several
     * saves tells them apart by that name.
     */
    static final String
            BROADCAST_SAVED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheSaver.broadcast.SAVED";
    static final String
            BROADCAST_CANCELLED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheSaver.broadcast.CANCELLED";
    static final String
            BROADCAST_ERROR
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheSaver.broadcast.ERROR";
    static final String
            EXTRA_FILENAME
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.FILENAME";

    /**
     * The channel AudioCacheService creates for its download notification.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Differs from AudioCacheUpdater's id, so while both services run each keeps its own
     * foreground notification.
     */
    private static final int NOTIFICATION_ID = 0x41435331;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start may come from startForegroundService, which requires this promptly.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as the service ends. IntentService stops itself
        // once its queue is empty, and that leads here.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null map means nothing is registered under the name. That is answered with CANCELLED,
        // and no file is written.
        AudioCacheMap map = AudioCacheService.getCacheMapFor(filename);
        if (map == null) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            writeMap(this, filename, map);
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    /**
     * Writes the map to a temporary file beside the target and renames it over the target, so a
     * reader sees either the old or the new content.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // getFileStreamPath resolves the bare name inside the app's files folder. The temp file is
        // made in the same folder, so the rename never crosses filesystems.
        File target = context.getFileStreamPath(filename);
        // createTempFile rejects prefixes shorter than three characters; "save-" keeps even a
        // one-letter filename valid.
        File temp = File.createTempFile("save-" + filename, AudioCacheMap.TEMP_SUFFIX,
                target.getParentFile());
        // Becomes true only after the rename succeeds. Until then the outer finally deletes the
        // temp file, so a failed write leaves no stray file and the old target untouched.
        boolean done = false;
        try {
            FileOutputStream stream = new FileOutputStream(temp);
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                map.write(out);
                // Forces the bytes handed to the descriptor onto storage before the rename makes
                // them visible under the target name.
                stream.getFD().sync();
            } finally {
                // The file is closed before the rename is attempted, whether map.write succeeded
                // or threw.
                stream.close();
            }
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // turned into an IOException here.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
            done = true;
        } finally {
            if (!done) {
                temp.delete();
            }
        }
    }

    /**
     * The low-importance notification the cache services show while they run in the foreground.
     */
    static Notification buildNotification(Context context) {
        // Channels exist only from Android O. On older releases NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The name and quiet settings are applied only when the channel does not exist yet; an
            // existing channel is reused as is.
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW
                );
                // Hidden on the lock screen, with no badge, lights or vibration, since the
                // notification only marks background work.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category of an
        // intent has to appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
