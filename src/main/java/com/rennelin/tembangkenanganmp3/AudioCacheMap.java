/*
 * Tracks one CacheItem per URI in an access-ordered LinkedHashMap whose size cap evicts the least
 * recently used entry, deletes that entry's file and reports it through DeleteListener. The
 * setters create an item on first use through take() and call the status listener only when a
 * value actually changes. The readers hand out copies or plain values. writeTo and readFrom
 * persist only each item's path and downloaded flag, so progress and state start fresh after a
 * reload.
 */
package com.rennelin.tembangkenanganmp3;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache, keyed by each track's URI, holding at most maxSize items. Adding one more drops
 * the least recently used item and deletes its downloaded file. The methods are synchronized
 * because the service calls them on the main thread while the saver writes the map on its own.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With maxSize 0, every put is evicted at once, so this map never holds an entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Package-visible and reassignable. The eviction code reads it through AudioCacheMap.this at
     * the moment of eviction, so a listener set after construction is still used.
     */
    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order makes the first entry the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Each put adds one entry, so removing one brings the size back to maxSize.
                // Example: with maxSize 2 holding A then B, putting C makes the size 3, and A, the
                // eldest, is dropped.
                if (size() <= maxSize) return false;
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.path.length() > 0) {
                    File file = new File(item.path);
                    // A file that is already gone counts as deleted, so the listener hears false
                    // only when delete() fails on an existing file. Entries that are not
                    // downloaded or have no path are dropped without a callback.
                    boolean deleted = !file.exists() || file.delete();
                    if (AudioCacheMap.this.deleteListener != null) AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), item.path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Returns the stored item, creating and inserting a READY one when the URI is absent; that
     * insert may evict the least recently used entry. Because of access order, even the lookup
     * moves an existing item to most recently used.
     */
    private CacheItem take(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Passes the item's current state, whatever field changed, so a progress or path change
     * reaches the listener with an unchanged state.
     */
    private void changed(final String fromUri, final CacheItem item) {
        if (statusListener != null) statusListener.onStatusChange(fromUri, item.state);
    }

    /**
     * Adds the entries of the other map that this one lacks.
     */
    public synchronized void mergeFrom(final AudioCacheMap other) {
        // Also locks the other map so its entries cannot change during iteration. Copies keep the
        // two maps from sharing CacheItem objects. Entries this map already has keep their own
        // values, and the added ones arrive in the other map's LRU order.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    public synchronized void setProgress(final String fromUri, final int progress) {
        CacheItem item = take(fromUri);
        // Setting an equal value changes nothing and sends no status, and the other setters follow
        // the same rule.
        if (item.progress != progress) {
            item.progress = progress;
            changed(fromUri, item);
        }
    }

    public synchronized void setProgressState(final String fromUri, final int progress, final CacheItem.CacheStatus state) {
        CacheItem item = take(fromUri);
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(fromUri, item);
        }
    }

    public synchronized void setState(final String fromUri, final CacheItem.CacheStatus state) {
        CacheItem item = take(fromUri);
        if (item.state != state) {
            item.state = state;
            changed(fromUri, item);
        }
    }

    public synchronized void setFlag(final String fromUri, final boolean isDownloaded) {
        CacheItem item = take(fromUri);
        if (item.downloaded != isDownloaded) {
            item.downloaded = isDownloaded;
            changed(fromUri, item);
        }
    }

    public synchronized void setPath(final String fromUri, final String path) {
        CacheItem item = take(fromUri);
        // Null is stored as "", so path is never null; eviction calls path.length() and relies on
        // that.
        String newPath = (path != null) ? path : "";
        if (!item.path.equals(newPath)) {
            item.path = newPath;
            changed(fromUri, item);
        }
    }

    public synchronized CacheItem getItem(final String fromUri) {
        CacheItem item = items.get(fromUri);
        // The copy keeps callers from changing the stored item. An unknown URI gives a fresh READY
        // item rather than null. The get() also counts as an access, so it moves the entry to most
        // recently used.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(final String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(final String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(final String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI yields "" rather than null, and getFileName passes that on.
        return (item != null) ? item.path : "";
    }

    public String getFileName(final String fromUri) {
        return AudioCacheService.baseName(getPath(fromUri));
    }

    /**
     * The app's folder in the public Music folder, where downloads go.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "TembangKenanganMP3").getAbsolutePath();
    }

    /**
     * A file in the download folder named after the URI's last path segment.
     */
    public String createPath(final String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // When the URI has no last path segment, for instance one that ends at its host, the name
        // falls back to the decimal string of its hashCode. Two URIs with the same last segment
        // map to the same file.
        return new File(getDirectory(), (name != null) ? name : String.valueOf(fromUri.hashCode())).getAbsolutePath();
    }

    /**
     * Writes each URI with its path and downloaded flag as a JSON array, least recently used
     * first, so that reading it back keeps that order.
     */
    public synchronized void writeTo(final OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating entrySet is not an access, so writing leaves the LRU order unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                object.put("path", entry.getValue().path);
                object.put("downloaded", entry.getValue().downloaded);
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(UTF_8));
        out.flush();
    }

    public synchronized void readFrom(final InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is buffered first because JSONArray parses from a String.
        for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                // Putting items in file order rebuilds the LRU order that writeTo saved. progress
                // and state start at their defaults. An entry already present under the same URI
                // is replaced, and the others stay.
                items.put(object.getString("uri"), item);
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers deal with a single exception
            // type.
            throw new IOException(e);
        }
    }
}
