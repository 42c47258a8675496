/*
 * Records one finished download in a named cache file's map. The map comes from AudioCacheService
 * when it is held there, otherwise from the file through AudioCacheLoader.read, or it is a new
 * empty map when the file is absent. The updater sets KEY's path and downloaded flag, writes the
 * map with the inherited write(), and broadcasts SAVED or ERROR carrying all of the request's
 * extras.
 */
package com.rennelin.tembangkenanganmp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the service's current one: takes that
 * file's map (the one in memory, else the file, else a new one), marks KEY downloaded at PATH and
 * writes the file. It goes into the foreground as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String BROADCAST = "com.rennelin.tembangkenanganmp3.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    int getNotificationId() {
        return R.id.audio_cache_updater_notification;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, and no answer is sent.
        if (intent == null || !"com.rennelin.tembangkenanganmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
            if (cache == null) {
                // A missing file means starting from an empty map. Any other read error falls
                // through to the outer catch and answers ERROR.
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            String key = intent.getStringExtra(EXTRA + "KEY");
            // setPath creates the item through take() if needed, then setFlag marks it downloaded;
            // no status listener is set on a loaded or new map.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setFlag(key, true);
            write(fileName, cache);
            // The request itself is passed, so the answer carries KEY, PATH and
            // AUDIO_CACHE_FILENAME.
            answer(BROADCAST + "SAVED", intent);
        } catch (IOException e) {
            answer(BROADCAST + "ERROR", intent);
        }
    }
}
