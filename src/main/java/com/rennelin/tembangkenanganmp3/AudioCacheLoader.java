/*
 * Loads a saved cache map from the app's private files on the IntentService worker thread and
 * reports the outcome by local broadcast. The answer is LOADED, FILE_NOT_FOUND or ERROR, and it
 * carries the file name and the request's MERGE_AND_DELETE flag back to the sender. read() is
 * static and package-visible, so AudioCacheUpdater uses it directly without going through a
 * broadcast.
 */
package com.rennelin.tembangkenanganmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, which it stores with
 * AudioCacheService.putCacheMap before it answers LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.rennelin.tembangkenanganmp3.extra.";
    private static final String BROADCAST = "com.rennelin.tembangkenanganmp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(final Context context, final String fileName) throws IOException {
        // The map has no delete listener. If the file lists more entries than the default size,
        // the earliest ones are evicted while reading, and any downloaded files they point to are
        // removed without notice.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            cache.readFrom(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent can arrive when the system restarts the service; it is ignored and nothing
        // is broadcast.
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "FILENAME", fileName);
        // The flag is only copied into the answer, with false when the request lacks it.
        answer.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
