/*
 * Plays the Android system's part around the app under Robolectric. The constructor resets
 * process-wide static state, wires the cache and playback services into bindService and installs a
 * media info provider; service() keeps one instance per service class, and pump() drives the main
 * looper and delivers queued startService intents to those instances. A separate server process,
 * started once per JVM, serves the HTTP URLs that both the app and mediaInfo fetch. Tests create a
 * new AppHost to begin as a new process would.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.time.Duration;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android system for the app under Robolectric: services that the app
 * starts are created once and handed each start intent, the two bound services hand their binders
 * to bindService, and the media player learns from the stand-in server whether a URL can be played.
 */
public class AppHost {
    /**
     * Base URL of the server process; answers() probes the same port.
     */
    public static final String SERVER = "http://localhost:8765";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public AppHost() {
        startServer();
        // Each test is a new process: the cache service's process-wide registry starts empty, the
        // local broadcasts reach no receiver that an earlier test's services registered, and the
        // playlist managers hold no playlist yet.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Podcast28669_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Podcast28670_PlaylistManager.class, "lastPlaylist", null);
        // The cache service binds under its START action or none; every other bind is for playback.
        IBinder cache = service(AudioCacheService.class.getName()).onBind(new Intent(app, AudioCacheService.class));
        for (String action : new String[] {AudioCacheService.ACTION_START, null}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache);
        }
        // Every bind to AudioService gets that one instance's binder, so activities and tests see
        // the same player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class.getName()).onBind(new Intent(app, AudioService.class)));
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
        // External storage is mounted, as on a device (downloads check it).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts stubs/PodcastServer.java once for this JVM unless a server already answers. */
    static synchronized void startServer() {
        // synchronized together with this probe lets all tests in one JVM share a single server.
        if (answers()) {
            return;
        }
        try {
            // The java launcher runs the source file directly; the server's output goes to the
            // test console, and the shutdown hook ends it with the JVM.
            Process server = new ProcessBuilder("java", "stubs/PodcastServer.java").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits up to 200 × 100 ms, about 20 s, for the port to accept connections.
            for (int i = 0; i < 200 && !answers(); i++) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
    }

    private static boolean answers() {
        // A plain TCP connect to the port counts as the server answering; any failure means it
        // does not.
        try (Socket socket = new Socket("localhost", 8765)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        // computeIfAbsent creates each class once, running onCreate through the controller, so
        // repeated starts and binds share one instance as with a real service.
        return (T) services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs the main looper and hands started services their intents until done() or timeout. */
    public boolean pump(long millis, BooleanSupplier done) {
        // The deadline is wall-clock time, and the real sleep below gives background threads time
        // to work between passes.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Advances the main looper's clock 20 ms so delayed messages due in that window run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // startId grows with every delivery, from 1 for this host, as Android numbers each
                // start.
                service(started.getComponent().getClassName()).onStartCommand(started, 0, ++startId);
                // Idling after each start runs what onStartCommand posted before the next intent
                // or the done check.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void pump(long millis) {
        // done never holds, so this always runs for the full time before returning.
        pump(millis, () -> false);
    }

    /**
     * Android prepares a managed dialog each time showDialog shows it; Robolectric's ShadowActivity
     * only when it creates it. Installed for every test by robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // onPrepareDialog is protected, hence the reflective call; it runs before
                // super.showDialog, which creates and prepares the dialog when none exists yet.
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    /** A URL plays when the stand-in server serves it; a file plays when it exists. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        // Every source reports 60000 ms of length and a 50 ms preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 50);
        boolean playable = true;
        // "http" covers https too; a HEAD request asks the server without fetching the body, and
        // any status but 200, or any exception, makes the source unplayable.
        if (name.startsWith("http")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                connection.setRequestMethod("HEAD");
                playable = connection.getResponseCode() == 200;
                connection.disconnect();
            } catch (Exception e) {
                playable = false;
            }
        } else if (name.startsWith("/")) {
            playable = new File(name).isFile();
        }
        if (!playable) {
            // An unplayable source raises an error 1 ms into playback, so the player's error path
            // runs.
            info.scheduleErrorAtOffset(1, 1, -1004);
        }
        return info;
    }
}
