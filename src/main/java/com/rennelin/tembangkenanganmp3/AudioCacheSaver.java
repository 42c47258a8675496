/*
 * Persists one in-memory cache map to private storage as a foreground IntentService.
 * onHandleIntent looks the map up by FILENAME, writes it through write(), and broadcasts SAVED or
 * ERROR locally with FILENAME attached. write() and answer() are final and package-visible so
 * AudioCacheUpdater reuses them, and getNotificationId() is the one method a subclass overrides.
 */
package com.rennelin.tembangkenanganmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map stored under FILENAME to that file in the app's files folder. Started with
 * startForegroundService, so it goes into the foreground as soon as it is created, under its own
 * notification id so that stopping it leaves the download notification alone.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Package-visible so that AudioCacheUpdater builds its extra keys from the same prefix.
     */
    static final String EXTRA = "com.rennelin.tembangkenanganmp3.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Lets a subclass name its own worker thread.
     */
    AudioCacheSaver(final String name) {
        super(name);
    }

    int getNotificationId() {
        return R.id.audio_cache_saver_notification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Calling startForeground in onCreate, before any intent is handled, meets the deadline
        // that startForegroundService sets for the service.
        startForeground(getNotificationId(), new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        Intent answer = new Intent();
        answer.putExtra(EXTRA + "FILENAME", fileName);
        try {
            // A missing map takes the same path as a write failure, so the sender gets ERROR in
            // both cases.
            if (cache == null) throw new IOException("No cache map for " + fileName);
            write(fileName, cache);
            answer("com.rennelin.tembangkenanganmp3.AudioCacheSaver.broadcast.SAVED", answer);
        } catch (IOException e) {
            answer("com.rennelin.tembangkenanganmp3.AudioCacheSaver.broadcast.ERROR", answer);
        }
    }

    final void write(final String fileName, final AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeTo(out);
        }
    }

    final void answer(final String action, final Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the extras are copied; the given intent's action and data are not.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
